package dalnonix.rmorocco;

/**
 * Simple class that holds a station's name and stream URL
 */
public class Station {

    private String url;
    private String name;

    public Station(String streamName, String streamUrl){
        url = streamUrl;
        name = streamName;
    }

    String getUrl(){
        return url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
