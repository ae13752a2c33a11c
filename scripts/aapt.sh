#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes, res/ for aapt) and runs Debian's aapt once:
# R classes for the app, its library modules and AndroidX, and target/resources.ap_ for Robolectric.
set -e
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-res/raw $T/generated-sources/r
cp /usr/share/sounds/sf2/TimGM6mb.sf2 $T/generated-res/raw/midi_sequencer.sf2
res=()
pkgs=net.raltenix.files_dialogs:net.raltenix.quit_confirm
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/generated-res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J $T/generated-sources/r -F $T/resources.ap_
