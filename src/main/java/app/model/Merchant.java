package app.model;

import java.io.Serializable;

/**
 * Serializable with the default serialVersionUID, so changing fields breaks reading earlier
 * serialized copies.
 */
public class Merchant implements Serializable {

    private String description;

    private String name;

    private int id;

    private String image;

    private int offersCount;

    private boolean favourite;

    private String thumbnail;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getOffersCount() {
        return offersCount;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffersCount(int offersCount) {
        this.offersCount = offersCount;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
