#!/bin/bash
# Stand-in for the device's FFmpeg-based engine: builds liblivemedia.so (System.loadLibrary("livemedia"))
# from the C files beside this script, on Debian's FFmpeg libraries.
# usage: stubs/engine/build.sh OUTDIR   (writes OUTDIR/liblivemedia.so)
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$JAVA_HOME
if [ ! -f "$jdk/include/jni.h" ]; then
	jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
libs="libavformat libavcodec libavutil libswscale libswresample"
gcc -shared -fPIC -O2 -Wall -o "$out/liblivemedia.so" "$here"/*.c \
	-I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags $libs) \
	$(pkg-config --libs $libs) -lpthread
