#!/bin/sh
# Starts an Eclipse IDE (Platform + JDT, the bundles that the build resolves from Maven Central)
# with this plug-in installed, on the workspace folder given: ./start.sh WORKSPACE
set -e
cd "$(dirname "$0")"
. ./env.sh
mvn -B -q clean package -DskipTests
mvn -B -q dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=target/runtime.txt
bundles=reference:file:$PWD/target/imagetools-1.0.0-SNAPSHOT.jar
for jar in $(tr ':' ' ' < target/runtime.txt); do
	# A jar that is no bundle has a wrapped copy in the list.
	case $(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | sed -n 's/^Bundle-SymbolicName: *\([^;[:space:]]*\).*/\1/p') in
	'') ;;
	org.eclipse.osgi) framework=$jar ;;
	org.eclipse.equinox.launcher) launcher=$jar ;;
	org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle)
		bundles="$bundles,reference:file:$jar@2:start" ;;
	org.eclipse.core.runtime) bundles="$bundles,reference:file:$jar@4:start" ;;
	*.macosx) ;;
	*) bundles="$bundles,reference:file:$jar" ;;
	esac
done
mkdir -p target/runtime
cat > target/runtime/config.ini <<END
osgi.framework=file:$framework
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
END
exec java -jar "$launcher" -clean -configuration target/runtime -data "$1"
