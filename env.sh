# Sourced by start.sh and .ci/run (". ./env.sh"): installs what a clean machine lacks (Xvfb, GTK,
# a compositing manager for the overlay's transparency, Maven 3.9 for Tycho), selects a
# Temurin JDK 21+, and gives a headless machine a display.
missing=
for package in xvfb xauth libgtk-3-0 xcompmgr unzip maven; do
	dpkg -s $package >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
maven=$PWD/.mvn-home
if [ ! -x $maven/apache-maven-3.9.16/bin/mvn ]; then
	# Outside the project, whose build the older Maven cannot load.
	(cd / && mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory=$maven)
	tar xzf $maven/apache-maven-3.9.16-bin.tar.gz -C $maven
fi
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)
export PATH=$maven/apache-maven-3.9.16/bin:$JAVA_HOME/bin:$PATH
if [ -z "${DISPLAY:-}" ]; then
	export DISPLAY=:99
	Xvfb $DISPLAY -screen 0 1280x1024x24 >/dev/null 2>&1 &
	sleep 2
	xcompmgr >/dev/null 2>&1 &
fi
