#!/usr/bin/env python3
# Builds the word-list databases of the learning plans (src/main/assets/plans/<category>/<name>.db)
# in PlanDatabase's Room format (plan_words, exclusion_words; user_version 1). Run from the repo root.
import os, sqlite3

PLANS = {
    ("IELTS", "IELTS_Core.db"): ["apple", "book", "friend", "learning", "water", "world", "beautiful", "teacher"],
    ("CET4", "CET4_Basic.db"): ["cat", "dog", "eat", "good", "happy", "house"],
    ("GRE", "GRE_Core.db"): ["obscure", "verbose", "abundant"],  # also the speech-debug list res/raw/gre_core_speech.txt
}
for (category, name), words in PLANS.items():
    path = os.path.join("src/main/assets/plans", category, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    c = sqlite3.connect(path)
    c.executescript("""
CREATE TABLE `plan_words` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word` TEXT NOT NULL);
CREATE INDEX `index_plan_words_word` ON `plan_words` (`word`);
CREATE TABLE `exclusion_words` (`word` TEXT NOT NULL, PRIMARY KEY(`word`));
PRAGMA user_version = 1;""")
    c.executemany("INSERT INTO plan_words (word) VALUES (?)", [(w,) for w in words])
    c.commit()
    c.execute("VACUUM")
    c.close()
