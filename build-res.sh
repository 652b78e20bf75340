#!/bin/bash
# Unpacks each AAR (classes into target/classes), makes R and the resource APK with Debian's
# aapt, and the stream stand-in's TLS key and host settings. Run by the pom in generate-sources.
set -e
cd target; mkdir -p aar classes generated-sources/r
res=(); pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename $f .aar); rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes -x 'META-INF/*'
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes -x 'META-INF/*'; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $extra -J generated-sources/r -F resources.apk
[ -f stream.p12 ] || keytool -genkeypair -keystore stream.p12 -storetype PKCS12 -storepass changeit -alias stream \
  -keyalg RSA -dname CN=stream.example -ext SAN=dns:stream.example -validity 3650
echo '127.0.0.1 stream.example localhost' > hosts
# A look-up cut short by a stopped player's interrupt must not be cached as a failure
echo 'networkaddress.cache.negative.ttl=0' > dns.security
