#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res/ for aapt) and the test AARs
# (classes into target/test-aar-classes), then makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
base=$1 target=$2 gen=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aar" "$gen"
res_args=() packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    case "$aar" in
        */aars/test/*) classes="$target/test-aar-classes" ;;
        *) classes="$target/classes"
           [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
           pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
           [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg") ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
