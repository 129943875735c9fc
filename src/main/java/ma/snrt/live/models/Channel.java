/*
 * Holds one TV or radio channel: its stream URL, id, logo drawable name, TV flag and title. It can
 * also render itself as a JSON string. The class is Serializable so RadioService can take it from
 * an intent extra named "radio" and cast it back to a Channel.
 */
package ma.snrt.live.models;

import java.io.Serializable;

public class Channel implements Serializable {

    private String url;
    private String id;
    private String img_url;
    private boolean isTv;

    /**
     * The constructor does not set this, so it stays null until setTitle is called.
     */
    private String title;

    public Channel(String url, String id,String img_url, boolean isTv) {
        this.url = url;
        this.id = id;
        this.img_url = img_url;
        this.isTv = isTv;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public boolean isTv() {
        return isTv;
    }

    public void setTv(boolean tv) {
        isTv = tv;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String toJSONString(){
        String mediaType = "";
        if(isTv) mediaType = "video"; else mediaType = "radio";


        String content = "";
        content += "{";
        content += "\"debug\": true,";
        content += "\"data\": {";
        content += "\"urlHls\":\""+ this.url +"\",";
        content += "\"color\":\"\",";
        content +="\"mediaType\":\""+mediaType+"\",";
        content +="\"title\":\""+ this.title +"\",";
        content +="\"images\":{";
        content +="\"channelBigLogo\":" + "\"file:///android_res/drawable/"+this.img_url +".png" + "\","  ;
        content +="\"channelSmallLogo\":" + "\"file:///android_res/drawable/"+this.img_url +".png" + "\"";
        content +="}";
        content +="}";
        content += "}";
        return content;
    }

    /**
     * Fixes the version of the serialized form, so a Channel passed through an intent deserializes
     * against this class.
     */
    private static final long serialVersionUID = -4017274383327897395L;
}
