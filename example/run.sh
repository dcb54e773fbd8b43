#!/usr/bin/env bash
# Builds the library, compiles the example plugin into a fresh plugin folder under target/ and runs the example
# application on the JSON request given as the first argument, e.g. example/run.sh '{"numbers":[1,2,3]}'
set -euo pipefail
cd "$(dirname "$0")/.."
work="$PWD/target/example"
rm -rf "$work"
mkdir -p "$work/plugin-classes" "$work/classes" "$work/plugins/calculator"
mvn -q -B -DskipTests package org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile="$work/classpath.txt" -DincludeScope=runtime >&2
cp="$(ls target/dipper-spi-*.jar):$(cat "$work/classpath.txt")"
javac -nowarn -d "$work/plugin-classes" -cp "$cp" example/plugin/com/obvono/dipper/example/plugin/SumPlugin.java
jar cf "$work/plugins/calculator/calculator.jar" -C "$work/plugin-classes" .
cp example/plugin/dipper-plugin.properties "$work/plugins/calculator/"
javac -nowarn -d "$work/classes" -cp "$cp" example/src/com/obvono/dipper/example/ExampleApplication.java
java -cp "$work/classes:$cp" -Dspi.plugin.path="$work/plugins" com.obvono.dipper.example.ExampleApplication "$@"
