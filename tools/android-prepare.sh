#!/bin/bash
# Plain-Maven Android resource step (called by maven-antrun-plugin in generate-sources).
# usage: android-prepare.sh BASEDIR TARGETDIR ANDROID_RES_APK (Debian's framework-res.apk, API 29)
#  - unzips each target/aar-files/*.aar to target/aar/<name>/, its classes.jar (+libs/*.jar) into target/classes
#  - packages src/main/res (+ src/main/assets) + every AAR's res/ with aapt v1 into target/resources.ap_
#  - R.java for the app package (all ids, constant) from aapt; for every AAR package an R.java holding
#    only the symbols of that AAR's R.txt, with the ids aapt assigned (target/R.txt)
set -euo pipefail
B=$1; T=$2; FW=$3
AAR=$T/aar; CLS=$T/classes; GEN=$T/generated-sources/r; MERGED=$T/merged
mkdir -p "$AAR" "$CLS" "$MERGED/assets"
uz() { unzip -q -o "$@" || [ $? -eq 11 ]; }   # 11 = nothing matched (e.g. classes.jar with only META-INF)
# aapt v1 rejects <id name="x"/> in values files ("Found tag id where item is expected"): rewrite it.
# Linking against API 29 framework-res.apk it also rejects android:lStar (API 31): those lines are dropped.
fix_res() {
  find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e '/<item name="android:lStar">/d'
}
resargs=(); libs=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$AAR/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; uz "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then uz "$j" -x 'META-INF/*' -d "$CLS" 2>/dev/null; uz "$j" 'META-INF/*.kotlin_module' -d "$CLS" 2>/dev/null; fi
    done
    if [ -d "$d/res" ]; then fix_res "$d/res"; fi
    touch "$d/.done"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ -s "$d/R.txt" ]; then libs+=("$p=$d/R.txt"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
done
# no manifest merger: the app manifest, plus what ui-test-manifest would merge in (createComposeRule needs it)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$MERGED/AndroidManifest.xml"
assets=(); if [ -d "$B/src/main/assets" ]; then assets=(-A "$B/src/main/assets"); fi
rm -rf "$GEN"; mkdir -p "$GEN"
# first -S wins: app res overrides library res
aapt package -f -m --auto-add-overlay \
  -M "$MERGED/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${resargs[@]}" "${assets[@]}" \
  -J "$GEN" -F "$T/resources.ap_" --output-text-symbols "$T"
# library R classes
for lib in "${libs[@]}"; do
  p=${lib%%=*}; rtxt=${lib#*=}
  out=$GEN/${p//.//}/R.java; mkdir -p "$(dirname "$out")"
  awk -v pkg="$p" '
    FNR==NR { k=$2" "$3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); all[k]=v; kind[k]=$1; next }
    { k=$2" "$3; if (k in all) { t[$2]=t[$2] "    public static final " kind[k] " " $3 " = " all[k] ";\n" } }
    END {
      print "package " pkg ";\npublic final class R {\n  private R() {}"
      for (ty in t) print "  public static final class " ty " {\n    private " ty "() {}\n" t[ty] "  }"
      print "}"
    }' "$T/R.txt" "$rtxt" > "$out"
done
