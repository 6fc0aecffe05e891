#!/bin/bash
# Starts the stand-in servers of stubs/ on this machine, then the app in Robolectric through
# start/top/dramerel/app/Start.java: prints the home screen's texts and writes target/start/home.png.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/classpath.txt)" stubserver.StubServers &
servers=$!
trap 'kill $servers' EXIT
until (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null && (echo > /dev/tcp/127.0.0.1/18081) 2>/dev/null; do sleep 0.2; done
mvn -q surefire:test -Dtest=Start -Dhost.panel.example=http://127.0.0.1:18080 -Dhost.ip-api.com=http://127.0.0.1:18081
