#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the AARs' classes on the class paths and builds the
# Android resources with Debian's aapt.
#
#  1. every AAR listed in $AARS/main.txt (compile scope, Maven's resolution order) is unpacked
#     into $AARS/main/<name>/ and its classes.jar (+ libs/*.jar) into $CLASSES;
#     every AAR listed in $AARS/test.txt (test-only, e.g. androidx.test:monitor) into $TEST_CLASSES.
#  2. aapt links the app's res/ with every AAR's res/ against framework-res.apk, writing
#     R.java for the app package and for each AAR's manifest package (--extra-packages),
#     and the resources APK that Robolectric loads (test_config.properties: android_resource_apk).
#
# usage: android-prepare.sh AARS_DIR CLASSES_DIR TEST_CLASSES_DIR MANIFEST APP_RES GEN_DIR OUT_APK [ASSETS]
set -euo pipefail
aars=$1; classes=$2; test_classes=$3; manifest=$4; app_res=$5; gen=$6; apk=$7; assets=${8:-}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# unpack LIST_FILE DEST_DIR CLASSES_OUT -> prints the unpacked dirs, in list order.
# LIST_FILE is Maven's build-classpath output (one line, ':'-separated). Each AAR goes to
# DEST_DIR/NN-<file name> (NN keeps Maven's order; two AARs can share a file name).
unpack() {
  local list=$1 dest=$2 out=$3 aar dir n=0 files=()
  rm -rf "$dest"; mkdir -p "$dest" "$out"
  [ -s "$list" ] || return 0
  IFS=: read -r -a files < "$list" || true
  for aar in "${files[@]}"; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    dir=$(printf '%s/%02d-%s' "$dest" "$n" "$(basename "$aar" .aar)")
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # META-INF is kept: an AAR's META-INF/services can matter at run time
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out"; fi
    done
    echo "$dir"
  done
}

unpack "$aars/main.txt" "$aars/main" "$classes" > "$aars/main-dirs.txt"
mapfile -t main_dirs < "$aars/main-dirs.txt"
unpack "$aars/test.txt" "$aars/test" "$test_classes" >/dev/null

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
app_pkg=$(manifest_package "$manifest")

# Library code references R classes of AAR packages (android.support.v7.appcompat.R, ...), which
# AARs don't ship: aapt writes one for each package named in --extra-packages. Only packages whose
# R some AAR class refers to are named (R_PACKAGES=all: every AAR package); javac time grows with
# each R. If app code refers to a library R (e.g. android.support.design.R), add it to EXTRA_R_PACKAGES.
refs=$(mktemp); trap 'rm -f "$refs"' EXIT
for d in "${main_dirs[@]}"; do unzip -p "$d/classes.jar" 2>/dev/null || true; done > "$refs"

# aapt: the first -S / -A wins over later ones (later ones are overlays): app first, then AARs.
res_args=(); asset_args=(); extra=()
[ -d "$app_res" ] && res_args+=(-S "$app_res")
if [ -n "$assets" ] && [ -d "$assets" ]; then asset_args+=(-A "$assets"); fi
for d in "${main_dirs[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then asset_args+=(-A "$d/assets"); fi
  p=$(manifest_package "$d/AndroidManifest.xml")
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [[ " ${extra[*]-} " != *" $p "* ]]; then
    if [ "${R_PACKAGES:-used}" = all ] || grep -aqF "${p//.//}/R\$" "$refs"; then extra+=("$p"); fi
  fi
done
for p in ${EXTRA_R_PACKAGES:-}; do extra+=("$p"); done

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
extra_joined=$(IFS=:; echo "${extra[*]-}")
echo "aapt: ${#main_dirs[@]} AARs, extra R packages: $extra_joined"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" ${extra_joined:+--extra-packages "$extra_joined"} \
  -F "$apk"
