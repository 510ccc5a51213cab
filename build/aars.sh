#!/bin/sh
# Unpacks the support library aars (classes for javac and the tests, res for aapt) and runs
# Debian's aapt: final R classes for the app and every library package, and the binary
# resource package (resources + assets) that Robolectric reads.
# Usage: sh build/aars.sh <jar tool> <framework-res.apk>; run from the project root by Maven.
set -e
JAR="$1"
FRAMEWORK="$2"
command -v aapt >/dev/null || { echo "aars.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "aars.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }
T=target
rm -rf "$T/unpacked" "$T/generated-sources/r"
mkdir -p "$T/unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=""
PKGS=""
unpack() { # <aar> <classes dir>
    name=$(basename "$1" .aar)
    dir="$T/unpacked/$name"
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "../../../$1")
    [ -f "$dir/classes.jar" ] && (cd "$2" && "$JAR" xf "../unpacked/$name/classes.jar")
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && (cd "$2" && "$JAR" xf "../../$lib")
    done
    rm -rf "$2/META-INF"
}
for aar in "$T"/aar/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        RES="$RES -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="${PKGS:+$PKGS:}$pkg" ;; esac
    fi
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$T/test-classes"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$PKGS"
