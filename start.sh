#!/usr/bin/env bash
# Starts the app as its host does: the stub site server (stubs/SiteServer.java, serving
# stubs/site) on PORT (8080 unless set), then Robolectric running SplashActivity through
# AppLauncher, which prints the screens it reaches.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8080}
java stubs/SiteServer.java "$port" stubs/site &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dsite.url="http://localhost:$port/"
