#!/bin/bash
# Stands in for the icon packs installed on a device: builds each sample pack in this folder
# (AndroidManifest.xml, res/, optional assets/) into <outdir>/<name>.apk with aapt.
# Usage: build.sh <framework-res.apk> <outdir>
set -e
framework="$1"
out="$2"
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
for pack in "$here"/*/; do
    name="$(basename "$pack")"
    [ -f "$pack/AndroidManifest.xml" ] || continue
    assets=()
    [ -d "$pack/assets" ] && assets=(-A "$pack/assets")
    aapt package -f -M "$pack/AndroidManifest.xml" -S "$pack/res" "${assets[@]}" -I "$framework" -F "$out/$name.apk"
done
