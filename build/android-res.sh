#!/usr/bin/env bash
# Compiles the app's and all unpacked AARs' resources with Debian's aapt (Android 10 / API 29):
#  - R.java for the app package and for every library package (same ids everywhere),
#  - a resources apk (resources.ap_) for Robolectric's binary resource mode,
#  - com/android/tools/test_config.properties that points Robolectric at it.
# It first unpacks the AARs listed in target/aars.txt to target/aars/NNN-<name>/ (NNN keeps Maven's order)
# and merges their classes into target/aar-classes/.
# usage: android-res.sh <project-basedir> <build-dir> <app-package>
set -euo pipefail
BASEDIR=$1 BUILD=$2 PKG=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ]; then
    echo "[android-res] installing aapt + android-framework-res from Debian" >&2
    apt-get update -q >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res >/dev/null
  else
    echo "[android-res] need: sudo apt-get install aapt android-framework-res" >&2; exit 1
  fi
fi

AARS=$BUILD/aars CLASSES=$BUILD/aar-classes GEN=$BUILD/generated-sources/r OUT=$BUILD/android
rm -rf "$AARS" "$CLASSES" "$GEN" "$OUT"
mkdir -p "$AARS" "$CLASSES" "$GEN" "$OUT/config/com/android/tools"

# every AAR listed by maven-dependency-plugin (aars.txt) -> aars/NNN-<name>/ ; its classes -> aar-classes/
i=0
for aar in $(tr ':' ' ' < "$BUILD/aars.txt"); do
  d=$AARS/$(printf '%03d' $i)-$(basename "$aar" .aar); i=$((i+1))
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$CLASSES" && jar xf "$j")
  done
done
rm -rf "$CLASSES/META-INF/MANIFEST.MF"

res=(-S "$BASEDIR/src/main/res")  # aapt: the first -S wins; app first, then AARs in Maven's order
pkgs=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "${d}res")
  # a library whose R.txt is non-empty reads <its package>.R at run time
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()  # the app's assets, then each AAR's (libphonenumber's metadata lives there)
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
for d in "$AARS"/*/; do [ -d "${d}assets" ] && assets+=(-A "${d}assets"); done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$PKG" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# Robolectric 4.18.1 reads exactly these three keys (assets come from the apk: aapt -A)
cat > "$OUT/config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
