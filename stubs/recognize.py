#!/usr/bin/env python3
# Stand-in for the cloud speech recognition behind the backend (the recognizer that reads the
# uploaded recordings): real recognition with CMU PocketSphinx (Debian pocketsphinx, pocketsphinx-en-us).
# recognize_pcm(pcm, rate, words) takes 16-bit mono PCM at any rate and returns the lower-case text.
# With `words` (the vocabulary the server knows) the search is held to a JSGF grammar of those words.
# Try: python3 stubs/recognize.py out.wav [word ...]   (e.g. after espeak-ng -w out.wav "water")
import array, os, re, subprocess, sys, tempfile, wave

MODEL = "/usr/share/pocketsphinx/model/en-us"
DICT = os.path.join(MODEL, "cmudict-en-us.dict")
_known = None


def known_words():
    """The words the acoustic dictionary can spell out (variants like read(2) count once)."""
    global _known
    if _known is None:
        with open(DICT, encoding="utf-8", errors="replace") as f:
            _known = {line.split(" ", 1)[0].split("(")[0] for line in f if line.strip()}
    return _known


def resample(pcm, rate, to=16000):
    """Linear resampling of 16-bit mono PCM."""
    src = array.array("h", pcm[: len(pcm) // 2 * 2])
    if sys.byteorder == "big":
        src.byteswap()
    if rate == to or not src:
        return src
    n = int(len(src) * to / rate)
    out = array.array("h", bytes(2 * n))
    for i in range(n):
        pos = i * rate / to
        j = int(pos)
        k = min(j + 1, len(src) - 1)
        out[i] = int(src[j] + (src[k] - src[j]) * (pos - j))
    return out


def recognize_pcm(pcm: bytes, rate: int, words=None) -> str:
    samples = resample(pcm, rate)
    with tempfile.TemporaryDirectory() as tmp:
        wav = os.path.join(tmp, "in.wav")
        with wave.open(wav, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(16000)
            w.writeframes(samples.tobytes() if sys.byteorder == "little" else _swapped(samples))
        args = ["pocketsphinx_continuous", "-infile", wav, "-logfn", os.devnull]
        vocab = sorted({w.lower() for w in words or [] if w.lower() in known_words()})
        if vocab:
            gram = os.path.join(tmp, "words.gram")
            with open(gram, "w") as g:
                g.write("#JSGF V1.0;\ngrammar words;\npublic <utt> = <word>+;\n<word> = %s;\n" % " | ".join(vocab))
            args += ["-jsgf", gram]
        out = subprocess.run(args, capture_output=True, text=True, timeout=60).stdout
    return re.sub(r"\s+", " ", " ".join(out.split("\n"))).strip().lower()


def _swapped(samples):
    s = array.array("h", samples)
    s.byteswap()
    return s.tobytes()


def read_wav(data: bytes):
    """(pcm, rate) of a RIFF WAV (16-bit, first channel)."""
    import io
    with wave.open(io.BytesIO(data)) as w:
        ch, rate, pcm = w.getnchannels(), w.getframerate(), w.readframes(w.getnframes())
    if w.getsampwidth() != 2:
        raise ValueError("16-bit PCM only")
    if ch > 1:
        frames = array.array("h", pcm)
        pcm = frames[::ch].tobytes()
    return pcm, rate


if __name__ == "__main__":
    with open(sys.argv[1], "rb") as f:
        print(recognize_pcm(*read_wav(f.read()), sys.argv[2:] or None))
