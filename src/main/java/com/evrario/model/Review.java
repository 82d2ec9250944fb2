/*
 * Plain holder of a user review that Gson fills from the JSON shape documented below, with the
 * reviewer nested as a From object. The @Expose marks make each field part of the mapping when
 * Gson is built to require that annotation. Getters and setters pass fields through unchanged, and
 * isPositive/isNegative classify the free-text experience field.
 */
package com.evrario.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A review of a user: {"body","experience":"positive"|"negative","from":{"name","picture","href"}}.
 * Serializable because SubmitReviewJob is persisted.
 */
public class Review implements Serializable {
    /**
     * The reviewer.
     */
    public static class From implements Serializable {
        @Expose
        private String name;

        @Expose
        private String picture;

        @Expose
        private String href;

        /**
         * Leaves name, picture and href null until Gson or the setters fill them.
         */
        public From() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    @Expose
    private String body;

    @Expose
    private String experience;

    @Expose
    private From from;

    /**
     * Leaves every field null, including from, so callers must check getFrom before reading the
     * reviewer.
     */
    public Review() {
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    /**
     * Case-insensitive, like the review type buttons; a null experience is neither.
     */
    public boolean isPositive() {
        return "positive".equalsIgnoreCase(experience);
    }

    /**
     * Uses the same case-insensitive match against "negative", so "NEGATIVE" gives true and null
     * or any other text gives false; a review can be neither positive nor negative, but never
     * both.
     */
    public boolean isNegative() {
        return "negative".equalsIgnoreCase(experience);
    }
}
