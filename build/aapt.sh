#!/bin/sh
# Unpacks the AAR dependencies, puts their classes on the class path and makes R.java for the app
# and for every library package whose classes use its R (aapt, Debian's framework-res.apk).
# Arguments: target dir, generated-sources dir, framework-res.apk.
set -e
mkdir -p "$1/classes" "$2"
target=$(cd "$1" && pwd) gen=$(cd "$2" && pwd) framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
res=""
packages="com.meltetra.qlibads:com.meltetra.qlibrater"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    case "$dir" in */com.android.support.*)
        # The old support library defines the same enum and flag attributes as AndroidX, which
        # aapt refuses twice: its copies become references to AndroidX's.
        for values in "$dir"/res/values/values.xml; do
            [ -f "$values" ] && cat "$target"/aar/androidx.*/res/values/values.xml | perl -0pi -e '
                BEGIN { local $/; my $t = <STDIN>; %d = map { $_ => 1 } ($t =~ /<attr [^>]*name="(\w+)"/g) }
                s#<attr(?: format="[^"]*")? name="(\w+)">(?:(?!</attr>).)*</attr>#$d{$1} ? "<attr name=\"$1\"/>" : $&#gse' "$values"
        done;;
    esac
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && packages="$packages:$package"
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"
