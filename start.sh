#!/bin/sh
# Starts the app under Robolectric with the stand-ins in stubs/ (see README.md for the options and actions).
set -e
cd "$(dirname "$0")"
B="${BUILD_DIR:-$PWD/target}"
mvn -q test-compile dependency:build-classpath -Dbuild.dir="$B" -Dmdep.outputFile="$B/classpath.txt" -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dapp.out="$B" \
    -cp "$B/test-classes:$B/classes:$B/aar/monitor/classes.jar:$(cat "$B/classpath.txt")" stubs.StartApp "$@"
