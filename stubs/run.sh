#!/usr/bin/env bash
# Starts the stand-ins on localhost: the chat server (REST 8080, web socket 8081) and the speech-recognition
# server (gRPC 8082), the hosts that the SDK's resources name. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stubs.classpath
cp="target/test-classes:target/classes:$(cat target/stubs.classpath)"
trap 'kill 0' EXIT
java -cp "$cp" ru.weldalix.stubs.asr.AsrStubServer 8082 &
java -cp "$cp" ru.weldalix.stubs.chat.ChatServerStub 8080 8081 &
wait
