#!/usr/bin/env bash
# Builds the native engine stand-in (engine.c) as $outdir/lib<name>.so under every library name
# that Main.java's static block loads with System.loadLibrary.
# Usage: build.sh <outdir> <path to Main.java> [<java home>]
set -euo pipefail
out=$1
main=$2
jh=${3:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}}
mkdir -p "$out"
for name in $(sed -n 's/.*System\.loadLibrary *( *"\([^"]*\)" *).*/\1/p' "$main")
do
	gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" \
		-o "$out/lib$name.so" "$(dirname "$0")/engine.c"
done
