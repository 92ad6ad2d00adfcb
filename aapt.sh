# Run by the pom: makes the R classes and target/app.apk (the resources Robolectric reads)
# from src/main/res and the res of each AAR, whose classes it unpacks into target/classes.
cd target && mkdir -p r classes aar
fw=/usr/share/android-framework-res/framework-res.apk res= pkgs=
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
  [ -f $d/res/values/values.xml ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt p -f -m --auto-add-overlay -I $fw -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -J r -F app.apk --extra-packages ${pkgs#:} && javac -nowarn -d classes $(find r -name R.java)
