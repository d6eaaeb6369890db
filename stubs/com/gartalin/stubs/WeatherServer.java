/*
 * Stand-in for the outside services that WeatherView calls: the geocoder (maps/geo), the weather
 * feed (ig/api) and the feed's icon images. It is a JDK HttpServer on this machine; the app
 * reaches it through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort, so
 * WeatherView's URLs stay as they are. Every answer is computed from a city table, one city to a
 * line, fields split by '|':
 *   name|area|latitude|longitude|condition|icon|temp_f|humidity|wind|forecast days
 * where the forecast days are four "low,high,icon,condition" parts split by ';' (Fahrenheit),
 * icon is a name such as "sunny" and area may be empty. An unknown city gets HTTP 404.
 * Run: java -cp target/classes com.gartalin.stubs.WeatherServer PORT TABLE
 */
package com.gartalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class WeatherServer {
    private static final String ICON_PATH = "/ig/images/weather/";

    /** Path and query of every request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String[]> mCities = new HashMap<String, String[]>();
    private final HttpServer mServer;

    public WeatherServer(int port, File table) throws IOException {
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] city = line.split("\\|", -1);
                mCities.put(city[0].toLowerCase(Locale.ROOT), city);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        if (query != null) {
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        byte[] body;
        String type;
        if (path.equals("/maps/geo")) {
            body = geocode(find(params.get("q")));
            type = "text/plain; charset=UTF-8";
        } else if (path.equals("/ig/api")) {
            body = feed(find(params.get("weather")));
            type = "text/xml; charset=UTF-8";
        } else {
            // Any other path gets a PNG image, even the .gif icon paths and paths outside the icon
            // folder, whereas the real service serves its icons as GIF.
            body = icon(path);
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        exchange.close();
    }

    /** A city by name, or by ",,,LAT_E6,LON_E6" in micro-degrees; null when unknown. */
    private String[] find(String key) {
        if (key == null) {
            return null;
        }
        if (!key.startsWith(",,,")) {
            return mCities.get(key.toLowerCase(Locale.ROOT));
        }
        String[] place = key.substring(3).split(",");
        for (String[] city : mCities.values()) {
            if (place.length == 2 && place[0].equals(microDegrees(city[2]))
                    && place[1].equals(microDegrees(city[3]))) {
                return city;
            }
        }
        return null;
    }

    private static String microDegrees(String degrees) {
        return Long.toString(Math.round(Double.parseDouble(degrees) * 1e6));
    }

    private static byte[] geocode(String[] city) {
        if (city == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{\n  \"Placemark\": [ {\n    \"AddressDetails\": {\n");
        if (!city[1].isEmpty()) {
            sb.append("      \"AdministrativeAreaName\" : \"").append(city[1]).append("\",\n");
        }
        sb.append("      \"LocalityName\" : \"").append(city[0]).append("\"\n    },\n");
        sb.append("    \"Point\": {\n      \"coordinates\": [ ").append(city[3]).append(", ").append(city[2])
                .append(", 0 ]\n");
        sb.append("    }\n  } ]\n}\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] feed(String[] city) {
        if (city == null) {
            return null;
        }
        int tempF = Integer.parseInt(city[6]);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
        sb.append("<forecast_information>")
                .append(data("city", city[1].isEmpty() ? city[0] : city[0] + ", " + city[1]))
                .append(data("postal_code", city[0])).append("</forecast_information>");
        sb.append("<current_conditions>").append(data("condition", city[4]))
                .append(data("temp_f", city[6]))
                .append(data("temp_c", Long.toString(Math.round((tempF - 32) * 5 / 9.0))))
                .append(data("humidity", "Humidity: " + city[7] + "%"))
                .append(data("icon", ICON_PATH + city[5] + ".gif"))
                .append(data("wind_condition", "Wind: " + city[8])).append("</current_conditions>");
        LocalDate day = LocalDate.now();
        for (String forecast : city[9].split(";")) {
            String[] f = forecast.split(",", 4);
            sb.append("<forecast_conditions>")
                    .append(data("day_of_week", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)))
                    .append(data("low", f[0])).append(data("high", f[1]))
                    .append(data("icon", ICON_PATH + f[2] + ".gif")).append(data("condition", f[3]))
                    .append("</forecast_conditions>");
            day = day.plusDays(1);
        }
        sb.append("</weather></xml_api_reply>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String data(String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return "<" + name + " data=\"" + escaped + "\"/>";
    }

    /** A 40x40 image of one colour, taken from the path, for any icon path. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xffffff);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Weather stand-in on 127.0.0.1:" + server.getPort());
    }
}
