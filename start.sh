#!/usr/bin/env bash
# Starts PrismVR under Robolectric with the headset stand-in and the stand-in servers on loopback.
# Usage: ./start.sh PC_DIR [LOCAL_DIR] < commands   (see README)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED \
  -Dprism.dir="${1:-}" -Dprism.local="${2:-}" \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore stubs.AppHost
