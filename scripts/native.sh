#!/usr/bin/env bash
# Builds the FluidSynth stand-in stubs/fluidsynth/midisynth.c into target/native/libmidisynth.so,
# beside a link to Debian's libfluidsynth.so (both loaded by FluidSynthService).
set -e
JDK=$1
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/fluidsynth/midisynth.c \
    -o target/native/libmidisynth.so -lfluidsynth
ln -sf "$(ls /usr/lib/*/libfluidsynth.so.3 | head -1)" target/native/libfluidsynth.so
