package com.fm.datamigration.sony.data.contact;

import vcard.ContactImporter;

/**
 * Reads vCard 2.1 files.
 */
public class VCard21Importer extends ContactImporter {
    public VCard21Importer(String path) {
        super(path, "2.1");
    }
}
