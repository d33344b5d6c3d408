package dalnonix.rmorocco;

/**
 * Simple class that holds a station's name and stream URL
 */
public class Station {

    private String name;
    private String url;

    /**
     * Note the argument order: the URL comes first and the name second.
     */
    public Station(String streamUrl, String streamName){
        name = streamName;
        url = streamUrl;
    }

    String getName(){
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
