#!/bin/bash
# Build step run by Maven (pom.xml, phase generate-sources): unpacks the AARs that Maven copied to
# target/aars (classes into target/classes; test-only ones into target/test-classes) and runs
# Debian's aapt over the app's and the libraries' resources. It makes R.java for the app and for
# each library package, and target/app.ap_ (resources, manifest and assets) that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
RES=""
PACKAGES=""
unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != $T/aars ] && [ -e $T/aars/$(basename "$aar") ] && continue
        d=$T/aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            RES="$RES -S $d/res"
            PACKAGES="$PACKAGES:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
        fi
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "${PACKAGES#:}" -F $T/app.ap_
