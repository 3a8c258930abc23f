/*
 * Stand-in for the user's web browser, registered through XDG as the http/https handler that
 * java.awt.Desktop.browse opens. It appends each URL it is given to the log named by
 * BROWSER_STUB_LOG, then follows it (redirects included, https to http too) with the same name
 * mapping and trust as the program, so a sign-in page's redirect reaches the program's local
 * callback. It prints the status and the final address.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

public class Browser {
    public static void main(String[] args) throws IOException, InterruptedException {
        String log = System.getenv().getOrDefault("BROWSER_STUB_LOG", "browser.log");
        for (String url : args) {
            try (FileWriter out = new FileWriter(log, true)) {
                out.write(Instant.now() + " " + url + "\n");
            }
            // Follows HTTP redirects only; unlike a browser, it runs no page scripts.
            HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println(response.statusCode() + " " + response.uri());
        }
    }
}
