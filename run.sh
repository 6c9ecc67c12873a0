#!/bin/sh
# Starts JMS Snow in MicroEmulator's window, with the stand-ins of stubs/ (see README.md):
# the JMS server stand-in on port 8080 as the phone's HTTP proxy, the camera that sees
# $CAMERA_PICTURE, and the SMS network whose outbox is stubs/outbox.txt.
cd "$(dirname "$0")" || exit 1
[ -f target/classpath.txt ] || mvn -q package -DskipTests || exit 1
java -cp target/jms-snow-stubs.jar standin.JmsServer stubs/www 8080 &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080 \
    -Dcamera.picture="${CAMERA_PICTURE:-stubs/camera.png}" -Dsms.outbox=stubs/outbox.txt \
    -cp "target/jms-snow-stubs.jar:$(cat target/classpath.txt)" \
    org.microemu.app.Main --device standin.PhoneDevice --impl standin.SmsNetwork target/jms-snow.jar
