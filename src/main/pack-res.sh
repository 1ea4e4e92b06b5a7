#!/usr/bin/env bash
# Packs src/main/res, the manifest and the assets with aapt into target/resources.ap_ for
# Robolectric, and fails when a resource's id differs from the committed R.java.
set -euo pipefail
framework=$1 out=$2
main=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/aapt-r"
aapt package -f -M "$main/AndroidManifest.xml" -S "$main/res" -A "$main/assets" \
  -I "$framework" -F "$out/resources.ap_" -m -J "$out/aapt-r"
pairs() { awk '/class [a-z]+ *\{/{t=$5} /public static final int [A-Za-z_0-9]+ *=/{sub(/;.*/,""); split($5,a,"="); print t"."a[1]"="a[2]}' "$1" | sort; }
gen="$out/aapt-r/com/ralronex/R.java"
[ -f "$gen" ] || { echo "aapt made no R.java"; exit 1; }
drift=$(comm -23 <(pairs "$gen") <(pairs "$main/java/com/ralronex/R.java"))
if [ -n "$drift" ]; then echo "resources drift from R.java:"; echo "$drift"; exit 1; fi
