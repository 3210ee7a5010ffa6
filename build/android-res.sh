#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin listed in target/aars.txt, puts their
# classes into target/classes, and runs Debian's aapt (v1) over the app's res/
# plus every AAR's res/ to make R.java (final ids) and target/resources.ap_.
# Usage: android-res.sh <project basedir> <project build dir>
set -euo pipefail
base=$1
out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aarlist=$out/aars.txt
unp=$out/aar-unpacked
gen=$out/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

x() { # x ZIP DIR : extract ZIP into DIR
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$unp" "$gen"
mkdir -p "$unp" "$gen" "$out/classes"
res_args=()
pkgs=()
shopt -s nullglob
i=0
for aar in $(tr ':' '\n' < "$aarlist"); do
  i=$((i+1))
  d=$unp/$i-$(basename "$aar" .aar)
  mkdir -p "$d"
  x "$aar" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$out/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the aapt2-only short form <id name="x"/>
    { grep -rlZ --include='*.xml' '<id ' "$d/res" || true; } \
      | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # core 1.9 (ContextCompat.registerReceiver) declares android:lStar (API 31), which the
    # API 29 framework-res that aapt v1 reads does not know
    { grep -rlZ --include='*.xml' 'android:lStar' "$d/res" || true; } \
      | xargs -0 -r sed -i -E '/<attr name="android:lStar"/d; /android:lStar=/d'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF"

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$fw" \
  -J "$gen" "${extra[@]}" \
  -F "$out/resources.ap_"
echo "android-res: ${#pkgs[@]} library R classes, resources in $out/resources.ap_"
