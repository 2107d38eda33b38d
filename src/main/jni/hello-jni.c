/*
 * hello-jni: the sound-wave Wi-Fi provisioning encoder behind com.example.hellojni.HelloJni.
 *
 * stringFromJNI(text, outPath) writes text as a tone sequence to outPath: 16 kHz mono 16-bit little-endian PCM.
 *   start tone: 4600 Hz for 150 ms, then 50 ms of silence;
 *   each byte of the text in JNI's modified UTF-8 (plain UTF-8 but for U+0000 and characters above U+FFFF),
 *   then a check byte (the sum of those bytes, mod 256), as two 4-bit symbols, high nibble first:
 *   symbol n is 1000 + 200 * n Hz (1000..4000 Hz) for 20 ms, then 5 ms of silence.
 * Returns 0 when the file is written, -1 otherwise.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

#define RATE 16000
#define START_HZ 4600
#define START_MS 150
#define START_GAP_MS 50
#define BASE_HZ 1000
#define STEP_HZ 200
#define SYMBOL_MS 20
#define GAP_MS 5
#define FADE 32 /* samples of fade in and out, against clicks */
#define AMPLITUDE 20000.0

static int put_sample(FILE *out, int v)
{
	return putc(v & 0xff, out) != EOF && putc((v >> 8) & 0xff, out) != EOF;
}

static int tone(FILE *out, int hz, int ms)
{
	int n = RATE * ms / 1000;
	int i;
	for (i = 0; i < n; i++) {
		double gain = 1.0;
		if (i < FADE)
			gain = (double) i / FADE;
		else if (n - 1 - i < FADE)
			gain = (double) (n - 1 - i) / FADE;
		if (!put_sample(out, (int) lrint(AMPLITUDE * gain * sin(2.0 * M_PI * hz * i / RATE))))
			return 0;
	}
	return 1;
}

static int silence(FILE *out, int ms)
{
	int n = RATE * ms / 1000;
	int i;
	for (i = 0; i < n; i++)
		if (!put_sample(out, 0))
			return 0;
	return 1;
}

static int byte_out(FILE *out, unsigned char b)
{
	return tone(out, BASE_HZ + STEP_HZ * (b >> 4), SYMBOL_MS) && silence(out, GAP_MS)
			&& tone(out, BASE_HZ + STEP_HZ * (b & 0x0f), SYMBOL_MS) && silence(out, GAP_MS);
}

JNIEXPORT jint JNICALL Java_com_example_hellojni_HelloJni_stringFromJNI(JNIEnv *env, jobject thiz, jstring text, jstring outPath)
{
	const char *chars, *path;
	const unsigned char *p;
	unsigned char sum = 0;
	FILE *out;
	int ok;

	if (text == NULL || outPath == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, outPath, NULL);
	if (path == NULL)
		return -1;
	out = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, outPath, path);
	if (out == NULL)
		return -1;
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	if (chars == NULL) {
		fclose(out);
		return -1;
	}
	ok = tone(out, START_HZ, START_MS) && silence(out, START_GAP_MS);
	for (p = (const unsigned char *) chars; ok && *p; p++) {
		sum += *p;
		ok = byte_out(out, *p);
	}
	ok = ok && byte_out(out, sum);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return fclose(out) == 0 && ok ? 0 : -1;
}
