/*
 * Plain holder of four text values with getters and setters. Every value is null until set, and
 * nothing is checked or converted.
 */
package com.zenrilor.messaging.model;

/**
 * A product found for a message in the stream: its ASIN, title, price text and picture URL.
 */
public class AmazonProduct {
    private String asin;
    private String title;
    /**
     * Kept as text; no number or currency is parsed here.
     */
    private String price;
    private String image;

    public String getAsin() {
        return asin;
    }

    public void setAsin(String asin) {
        this.asin = asin;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
