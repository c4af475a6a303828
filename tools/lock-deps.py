#!/usr/bin/env python3
"""Resolve AndroidX/Compose dependency graphs the way Gradle does (highest version
wins, KMP roots followed to their -android variants, real packaging used as type) and
print a flat <dependency> list (every entry with exclusions *:*) for pom.xml.

Why: Gradle-published POMs reference many AARs without <type>aar</type> and pin
families with hard ranges ([1.2.1,1.2.1]); Maven's own resolver then asks for .jar
files that do not exist and fails on range conflicts.  Run once when bumping versions:

    python3 tools/lock-deps.py > locked.xml   # then paste between the LOCK markers

POMs are fetched with mvn (the ordinary client) into ~/.m2.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'

MAIN = [l.split() for l in """
androidx.compose.ui ui-android 1.7.6
androidx.compose.foundation foundation-android 1.7.6
androidx.compose.animation animation-android 1.7.6
androidx.compose.material material-icons-core-android 1.7.6
androidx.compose.material material-ripple-android 1.7.6
androidx.compose.material3 material3-android 1.3.1
androidx.compose.material3 material3-window-size-class 1.1.2
androidx.activity activity-compose 1.9.3
androidx.lifecycle lifecycle-runtime-compose-android 2.8.7
androidx.lifecycle lifecycle-viewmodel-compose-android 2.8.7
androidx.lifecycle lifecycle-viewmodel-ktx 2.8.7
androidx.core core-ktx 1.13.1
androidx.core core-splashscreen 1.0.1
androidx.appcompat appcompat 1.7.0
androidx.recyclerview recyclerview 1.3.2
androidx.room room-runtime 2.6.1
org.jetbrains.kotlinx kotlinx-coroutines-android 1.8.1
org.jetbrains.kotlin kotlin-stdlib 2.1.20
androidx.navigation navigation-compose 2.8.5
com.google.firebase firebase-common 21.0.0
com.google.firebase firebase-messaging 24.1.0
com.google.firebase firebase-crashlytics 19.3.0
com.google.firebase firebase-config 21.5.0
io.coil-kt coil 2.7.0
io.coil-kt coil-gif 2.7.0
io.coil-kt coil-compose 2.7.0
com.google.android.gms play-services-location 21.3.0
com.google.android.play app-update 2.1.0
com.google.android.play app-update-ktx 2.1.0
com.google.android.play review 2.0.2
androidx.credentials credentials 1.3.0
androidx.credentials credentials-play-services-auth 1.3.0
com.squareup.retrofit2 retrofit 2.11.0
com.squareup.retrofit2 converter-gson 2.11.0
com.squareup.okhttp3 okhttp 4.12.0
com.jakewharton.timber timber 5.0.1
com.squareup.picasso picasso 2.71828
me.leolin ShortcutBadger 1.1.22
com.parse.bolts bolts-tasks 1.4.0
javax.inject javax.inject 1
androidx.exifinterface exifinterface 1.3.7
com.google.dagger hilt-android 2.56.2
""".strip().splitlines()]
TEST = [l.split() for l in """
androidx.compose.ui ui-test-junit4-android 1.7.6
androidx.test core 1.7.0
androidx.test monitor 1.8.0
androidx.test.espresso espresso-core 3.7.0
androidx.test runner 1.7.0
androidx.test.ext junit 1.3.0
org.jetbrains.kotlinx kotlinx-coroutines-test-jvm 1.8.1
com.squareup.okhttp3 mockwebserver 4.12.0
""".strip().splitlines()]
# never lock these (provided by the build / JDK / test runner itself)
SKIP = {('junit', 'junit'), ('org.hamcrest', 'hamcrest-core'), ('org.hamcrest', 'hamcrest-library'),
        ('org.hamcrest', 'hamcrest-integration'), ('org.robolectric', 'robolectric'),
        # merged into kotlin-stdlib since Kotlin 1.8 (2.x has no stdlib-common jar)
        ('org.jetbrains.kotlin', 'kotlin-stdlib-common'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk7'),
        ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk8'),
        # picasso 2.71828 names the old support library (Google's repo only, not on Central)
        ('com.android.support', 'exifinterface'), ('com.android.support', 'support-annotations')}


CONS = {}


def vkey(v):
    return [(0, int(x), '') if x.isdigit() else (1, 0, x) for x in re.split(r'[.\-]', v)]


def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, '%s-%s.pom' % (a, v))


def fetch(gavs):
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing:
        return
    d = tempfile.mkdtemp()
    deps = ''.join('<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>'
                   '<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   '</exclusion></exclusions></dependency>' % x for x in missing)
    open(os.path.join(d, 'pom.xml'), 'w').write(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        '<groupId>x</groupId><artifactId>x</artifactId><version>1</version><packaging>pom</packaging>'
        '<dependencies>%s</dependencies></project>' % deps)
    subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve',
                    '-Dmdep.failOnMissingDependencies=false'], stdout=sys.stderr, stderr=sys.stderr)


def read(g, a, v):
    if not os.path.exists(pom_path(g, a, v)):
        fetch([(g, a, v)])
    if not os.path.exists(pom_path(g, a, v)):
        print('MISSING %s:%s:%s' % (g, a, v), file=sys.stderr)
        return 'missing', []
    t = ET.parse(pom_path(g, a, v)).getroot()
    pk = t.find(NS + 'packaging')
    packaging = pk.text.strip() if pk is not None else 'jar'
    deps = []
    # Gradle publishes its version constraints (family alignment) as dependencyManagement
    dm = t.find(NS + 'dependencyManagement')
    if dm is not None and dm.find(NS + 'dependencies') is not None:
        for d in dm.find(NS + 'dependencies'):
            g_, a_, v_ = (d.find(NS + n) for n in ('groupId', 'artifactId', 'version'))
            if v_ is not None and (d.find(NS + 'scope') is None or d.find(NS + 'scope').text != 'import'):
                v_ = re.sub(r'[\[\]\(\)]', '', v_.text.strip()).split(',')[0]
                key = (g_.text.strip(), a_.text.strip())
                if key not in CONS or vkey(v_) > vkey(CONS[key]):
                    CONS[key] = v_
    ds = t.find(NS + 'dependencies')
    for d in (ds if ds is not None else []):
        f = lambda n: (d.find(NS + n).text.strip() if d.find(NS + n) is not None else None)
        if f('scope') in ('test', 'provided', 'system') or f('optional') == 'true':
            continue
        ver = re.sub(r'[\[\]\(\)]', '', f('version') or '').split(',')[0]
        ver = ver.replace('${project.version}', v).replace('${version}', v)  # e.g. hilt-core -> dagger
        deps.append((f('groupId'), f('artifactId'), ver))
    return packaging, deps


def resolve(roots):
    chosen = {}
    strict = {(g, a): v for g, a, v in roots}
    for g, a, v in roots:
        chosen[(g, a)] = v
    for _it in range(20):
        # walk graph from roots with current choices
        seen, frontier, edges = set(), [(g, a) for g, a, _ in roots], {}
        wanted = {}
        while frontier:
            fetch([(g, a, chosen[(g, a)]) for g, a in frontier if (g, a) not in seen])
            nxt = []
            for ga in frontier:
                if ga in seen:
                    continue
                seen.add(ga)
                pk, deps = read(ga[0], ga[1], chosen[ga])
                edges[ga] = pk
                for g, a, v in deps:
                    if (g, a) in SKIP or not v:
                        continue
                    if (g, a) in CONS and vkey(CONS[(g, a)]) > vkey(v):
                        v = CONS[(g, a)]
                    if (g, a) in strict:  # versions named in MAIN/TEST are strict
                        v = strict[(g, a)]
                    wanted.setdefault((g, a), set()).add(v)
                    if (g, a) not in chosen or vkey(v) > vkey(chosen[(g, a)]):
                        chosen[(g, a)] = v
                        if (g, a) in seen:
                            seen.discard((g, a))
                    nxt.append((g, a))
            frontier = nxt
        # constraints learnt late may raise nodes already walked: walk again
        bumped = [ga for ga in seen if ga in CONS and ga not in strict and vkey(CONS[ga]) > vkey(chosen[ga])]
        for ga in bumped:
            chosen[ga] = CONS[ga]
        if bumped:
            continue
        # prune choices no longer reachable
        if set(chosen) - seen:
            for k in set(chosen) - seen:
                del chosen[k]
            continue
        return {ga: (chosen[ga], edges[ga]) for ga in seen}


def closure(roots, locked):
    out, stack = set(), [(g, a) for g, a, _ in roots]
    while stack:
        ga = stack.pop()
        if ga in out or ga not in locked:
            continue
        out.add(ga)
        _, deps = read(ga[0], ga[1], locked[ga][0])
        stack += [(g, a) for g, a, _ in deps]
    return out


def main():
    locked = resolve(MAIN + TEST)
    main_set = closure(MAIN, locked)
    for scope, keys in (('compile', sorted(main_set)), ('test', sorted(set(locked) - main_set))):
        print('    <!-- %s: %d artifacts -->' % (scope, len(keys)))
        for g, a in keys:
            v, pk = locked[(g, a)]
            if pk == 'pom':
                continue
            t = '' if pk in ('jar', 'bundle') else '<type>%s</type>' % pk
            s = '' if scope == 'compile' else '<scope>test</scope>'
            print('    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s'
                  '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
                  '</dependency>' % (g, a, v, t, s))


main()
