#!/bin/bash
# Run by aars.groovy (Maven phase generate-sources) once it has put the AARs and androidx jars
# in target/aar/{compile,test}. Needs Debian's aapt, android-framework-res and unzip.
#  1. unpacks each AAR; merges its classes (and the jars') into target/classes (test ones: target/test-classes)
#  2. writes the tests' manifest: the app's plus the <application> entries of the test AARs
#  3. links app + library resources (and the app's assets) with aapt v1 into target/resources.ap_ (app ids fixed by res/values/public.xml),
#     which src/test/resources/com/android/tools/test_config.properties hands to Robolectric
#  4. writes each library's R class with the final ids and compiles it
set -euo pipefail
shopt -s nullglob
B=$PWD; T=$B/target; A=$T/aar; S=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for f in "$A"/$scope/*.jar; do unzip -qo "$f" -d "$out"; done
  for f in "$A"/$scope/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$out"; done
    [ -d "$d/res" ] || continue
    # aapt v1 predates the <id name=".."/> shorthand
    for x in "$d"/res/values*/*.xml; do sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$x"; done
    S+=(-S "$d/res")
  done
done
# manifest for the tests: the app's, plus what the test AARs declare in <application> (ui-test-manifest's ComponentActivity)
{ sed '/<\/application>/,$d' src/main/AndroidManifest.xml
  for m in "$A"/test/*/AndroidManifest.xml; do sed -n '/<application>/,/<\/application>/p' "$m" | sed '1d;$d'; done
  sed -n '/<\/application>/,$p' src/main/AndroidManifest.xml; } > "$T/AndroidManifest.xml"
# aapt v1 needs <manifest package="..">, which AGP 8 manifests leave to the build file (namespace)
grep -q ' package="' "$T/AndroidManifest.xml" || sed -i '0,/<manifest /s//<manifest package="co.uk.pellaren.smartconfig" /' "$T/AndroidManifest.xml"
# framework attributes newer than Android 10, the framework-res.apk that aapt v1 links against
mkdir -p "$T/fw-extra/res/values" "$T/r/app"
echo '<manifest package="android"/>' > "$T/fw-extra/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/fw-extra/res/values/attrs.xml"
aapt package -f -x -M "$T/fw-extra/AndroidManifest.xml" -S "$T/fw-extra/res" -F "$T/fw-extra.apk"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -M "$T/AndroidManifest.xml" -S src/main/res "${ASSETS[@]}" "${S[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/fw-extra.apk" \
  -F "$T/resources.ap_" -J "$T/r/app" --output-text-symbols "$T/r" 2>&1 | { grep -v 'ResourceType W' || true; }
[ -s "$T/resources.ap_" ]
# R class of each library: the symbols of its R.txt, with the ids of the final R.txt
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  srcs=()
  for d in "$A"/$scope/*/; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    j=$T/r/$scope/${pkg//.//}/R.java; mkdir -p "$(dirname "$j")"
    awk -v pkg="$pkg" '
      NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
      ($2 " " $3) in val { f[$2] = f[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
      END { print "package " pkg ";\npublic final class R {"
            for (t in f) print "  public static final class " t " {\n" f[t] "  }"
            print "}" }' "$T/r/R.txt" "$d/R.txt" > "$j"
    srcs+=("$j")
  done
  [ ${#srcs[@]} -eq 0 ] || javac -nowarn -d "$out" "${srcs[@]}"
done
