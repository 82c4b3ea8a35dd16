#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars into target/classes and makes R
# (and target/resources.ap_ for Robolectric) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x
mkdir -p aar-x classes generated-sources/r
res=()
pkgs=()
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar-x/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d classes
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    case "$name" in
        com.android.support.*|android.arch.*|no.nordicsemi.*) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
    esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
