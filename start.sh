#!/bin/sh
# The start: builds, then runs MainActivity under Robolectric and reads plugin calls as JSON lines on stdin
# (one answer line per input line on stdout; see src/test/java/com/fenrara/app/Start.java). Example:
#   echo '{"plugin":"FenraRaService","method":"ping","data":{}}' | ./start.sh
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile >&2
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED $JAVA_OPTS \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.fenrara.app.Start
