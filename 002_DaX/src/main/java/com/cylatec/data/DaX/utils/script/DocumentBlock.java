/*
 * A MongoDB Block callback over BSON Documents whose apply does nothing.
 */
package com.cylatec.data.DaX.utils.script;

import com.mongodb.Block;

import org.bson.Document;

public class DocumentBlock implements Block<Document> {
    @Override
    public void apply(Document document) {
    }
}
