#!/bin/sh
# Starts the NAS stand-in (TinyRadius RadiusServer) on 127.0.0.1: CoA/Disconnect on PORT (default
# 3799), accounting on PORT+1. Usage: stubs/nas/run.sh [port] [secret]
set -e
cd "$(dirname "$0")/../.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/nas.cp
exec java -cp "$(cat target/nas.cp)" stubs/nas/NasStandIn.java "$@"
