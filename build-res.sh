#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, and runs aapt once over src/main/res and every
# AAR's res/, writing R classes for the AAR packages and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/classes" "$out/generated-sources/aapt"

res_args=()
packages=()
for aar in "$out"/aars/*/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="…"/> shorthand.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g'
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

# aapt v1 cannot read android-all 15's resource table; API 34's links everything.
fw="$out/framework"
if [ ! -f "$fw/framework-res.apk" ]; then
  rm -rf "$fw/x" && mkdir -p "$fw/x"
  unzip -qo "$fw/framework-all.jar" resources.arsc AndroidManifest.xml -d "$fw/x"
  (cd "$fw/x" && jar -c -0 -M -f ../framework-res.apk resources.arsc AndroidManifest.xml)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$fw/framework-res.apk" \
  -S src/main/res "${res_args[@]}" \
  -J "$out/generated-sources/aapt" --extra-packages "$extra" \
  -F "$out/resources.ap_"
# The committed R.java stands for the app's own package.
rm -f "$out/generated-sources/aapt/com/welviren/agent/R.java"
