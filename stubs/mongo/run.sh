#!/bin/sh
# Starts the MongoDB stand-in (mongo-java-server, memory backend) on 127.0.0.1:27017.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/mongo.cp -Dmdep.includeScope=test
exec java -cp "$(cat target/mongo.cp)" stubs/mongo/MongoLauncher.java "$@"
