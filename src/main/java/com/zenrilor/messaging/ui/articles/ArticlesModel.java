package com.zenrilor.messaging.ui.articles;

/**
 * One article of the list: a blog post (its HTML content holds the image shown beside the title)
 * or another kind of link.
 */
public class ArticlesModel {
    private String articleType;
    private String title;
    private String description;
    private String content;
    private String imgsrc;
    private int imageResource;

    public ArticlesModel(String articleType, String title, String description, String content) {
        this.articleType = articleType;
        this.title = title;
        this.description = description;
        this.content = content;
    }

    public String getArticleType() {
        return articleType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getImgsrc() {
        return imgsrc;
    }

    public void setImgsrc(String imgsrc) {
        this.imgsrc = imgsrc;
    }
}
