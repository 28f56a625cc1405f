#!/usr/bin/env bash
# Starts the stand-in server (stubs/) on its sample data, runs the app under Robolectric from
# SplashActivity with custom_api_url pointing at it, prints the splash and the main screen, and
# stops the server. Usage: tools/start.sh [PORT]
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-18080}
java stubs/ru/alvonex/launcher/stub/LauncherServer.java "$PORT" stubs/data &
SERVER=$!
trap 'kill $SERVER' EXIT
for _ in $(seq 100); do (echo >"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp -q test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false "-Dlauncher.url=http://localhost:$PORT"
