#!/bin/bash
# The start: builds the app, then runs it under Robolectric (src/test/java/com/zenrilor/AppStart.java)
# with the stand-in server up, prints the screen's view tree and saves target/screen.png.
#   ./run-app.sh                                  the launcher activity
#   ./run-app.sh messaging.ui.settings.SettingsActivity [key=value ...]   another screen, with string extras
#                                                 (a value like 12L goes in as a long)
set -euo pipefail; cd "$(dirname "$0")"
mvn -q -B test-compile
mvn -q -B -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
activity="${1:-}"; shift || true
extras=$(IFS=,; echo "$*")
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx4g \
  -Dstart.activity="$activity" -Dstart.extras="$extras" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.zenrilor.AppStart
