/*
 * SQLite helper that creates and migrates the local mail store at schema version 5, with accounts,
 * their folders, messages, attachments, drafts, a full-text search table and contacts. Foreign
 * keys are switched on for each connection. Because of that, deleting an account cascades to its
 * folders, then to their messages, then to those messages' attachments. A fresh install runs
 * onCreate with the full version-5 schema. An older database goes through onUpgrade, whose steps
 * add what each earlier version lacked.
 */
package it.dortalin.mail

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ArchivioDb(var contesto: Context) : SQLiteOpenHelper(contesto, "nasosanmail.db", null, 5) {

    /**
     * runs on each open before onCreate or onUpgrade; SQLite leaves foreign keys off by default,
     * and without this every ON DELETE CASCADE clause below would be ignored.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // columns that upgrades add are declared here as well, so a new install ends up with the
        // same column set as an upgraded one.
        db.execSQL("CREATE TABLE conti(id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT, indirizzo TEXT, " +
            "imaphost TEXT, imapporta INTEGER, imapsicurezza TEXT, smtphost TEXT, smtpporta INTEGER, " +
            "smtpsicurezza TEXT, utente TEXT, passwordcifrata TEXT, firma TEXT, notifiche INTEGER, " +
            "limiteallegati INTEGER, salvainviata INTEGER, suoneriauri TEXT, colore INTEGER, " +
            "sincronizzatuttecartelle INTEGER DEFAULT 1, tipoaccesso TEXT DEFAULT 'password', " +
            "tokenaccessocifrato TEXT DEFAULT '', tokenrefreshcifrato TEXT DEFAULT '', " +
            "tokenscadenza INTEGER DEFAULT 0)")
        // UNIQUE(contoid, nome) allows one row per folder name per account; inserting the same
        // pair again fails unless the insert names a conflict strategy.
        db.execSQL("CREATE TABLE cartelle(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "contoid INTEGER REFERENCES conti(id) ON DELETE CASCADE, nome TEXT, nomevisibile TEXT, " +
            "tipo TEXT, uidvalidity INTEGER, ultimouid INTEGER, attivasync INTEGER DEFAULT 1, " +
            "UNIQUE(contoid, nome))")
        // a message is unique by uid within a folder; contoid carries no foreign key, so deletes
        // reach this table only through cartellaid.
        db.execSQL("CREATE TABLE messaggi(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "contoid INTEGER, cartellaid INTEGER REFERENCES cartelle(id) ON DELETE CASCADE, " +
            "uid INTEGER, messageid TEXT, mittente TEXT, destinatari TEXT, cc TEXT, oggetto TEXT, " +
            "dataora INTEGER, letto INTEGER, contrassegnato INTEGER, conallegati INTEGER, " +
            "anteprima TEXT, corpotesto TEXT, corpohtml TEXT, scaricato INTEGER, dimensione INTEGER, " +
            "UNIQUE(cartellaid, uid))")
        // cartellaid leads the index, so it serves one folder's messages filtered or ordered by
        // dataora.
        db.execSQL("CREATE INDEX indicemessaggidata ON messaggi(cartellaid, dataora)")
        db.execSQL("CREATE TABLE allegati(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "messaggioid INTEGER REFERENCES messaggi(id) ON DELETE CASCADE, nome TEXT, tipomime TEXT, " +
            "dimensione INTEGER, percorsoparte TEXT, percorsolocale TEXT)")
        db.execSQL("CREATE TABLE bozze(id INTEGER PRIMARY KEY AUTOINCREMENT, contoid INTEGER, " +
            "dati TEXT, modificata INTEGER)")
        // FTS4 table with no key tying it to messaggi; the unicode61 tokenizer folds case and by
        // default strips diacritics, so accented words also match unaccented searches.
        db.execSQL("CREATE VIRTUAL TABLE ricerca USING fts4(mittente, destinatari, oggetto, corpo, tokenize=unicode61)")
        db.execSQL("CREATE TABLE contatti(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "indirizzo TEXT UNIQUE, nome TEXT, provenienza TEXT DEFAULT 'locale', " +
            "ultimouso INTEGER DEFAULT 0)")
    }

    /**
     * each block tests only vecchia and none returns early, so a version-1 database runs all four
     * steps in order while a version-4 one runs only the last; nuova is not read.
     */
    override fun onUpgrade(db: SQLiteDatabase, vecchia: Int, nuova: Int) {
        if (vecchia < 2) {
            db.execSQL("ALTER TABLE conti ADD COLUMN suoneriauri TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE conti ADD COLUMN colore INTEGER DEFAULT 0")
        }
        if (vecchia < 3) {
            db.execSQL("ALTER TABLE conti ADD COLUMN sincronizzatuttecartelle INTEGER DEFAULT 1")
            db.execSQL("ALTER TABLE cartelle ADD COLUMN attivasync INTEGER DEFAULT 1")
        }
        if (vecchia < 4) {
            db.execSQL("ALTER TABLE conti ADD COLUMN tipoaccesso TEXT DEFAULT 'password'")
            db.execSQL("ALTER TABLE conti ADD COLUMN tokenaccessocifrato TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE conti ADD COLUMN tokenrefreshcifrato TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE conti ADD COLUMN tokenscadenza INTEGER DEFAULT 0")
        }
        // same statement as in onCreate, so contatti is identical whether created fresh or by
        // upgrade.
        if (vecchia < 5) {
            db.execSQL("CREATE TABLE contatti(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "indirizzo TEXT UNIQUE, nome TEXT, provenienza TEXT DEFAULT 'locale', " +
                "ultimouso INTEGER DEFAULT 0)")
        }
    }
}
