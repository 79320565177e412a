/*
 * Plain holder for a note's text and its creation timestamp, with a nested type that carries a
 * list of notes in one public field.
 */
package com.telmevio.maroonnova.model;

import java.util.List;

public class Note {

    private Long createdDate;
    private String content;

    public Note(String content) {
        this.content = content;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public String getContent() {
        return content;
    }

    public static class NotesResponseModel {
        public List<Note> notes;
    }
}
