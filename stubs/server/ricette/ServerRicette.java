// Stand-in per il server delle ricette www.recipes.example, che qui non si raggiunge.
// Risponde a POST /cooks/androidCook/<id> con la riga dei parametri della ricetta
// ("nome:tipo;step;temperatura;minuti:...") letta da ricette.txt ("<id>=<parametri>"), "-1" per un id che non c'è.
// Da solo, dalla cartella del progetto (la porta 80 vuole root):
//   java stubs/server/ricette/ServerRicette.java [porta]
package ricette;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServerRicette
{
    public static final Path RICETTE = Paths.get("stubs/server/ricette/ricette.txt");

    public static HttpServer avvia(int porta) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/cooks/androidCook/", scambio -> {
            String id = scambio.getRequestURI().getPath().substring("/cooks/androidCook/".length());
            String risposta = "-1";
            for (String riga : Files.readAllLines(RICETTE, StandardCharsets.ISO_8859_1))
            {
                if (riga.startsWith(id + "="))
                {
                    risposta = riga.substring(id.length() + 1);
                }
            }
            byte[] corpo = risposta.getBytes(StandardCharsets.ISO_8859_1);
            scambio.sendResponseHeaders(200, corpo.length);
            try (OutputStream os = scambio.getResponseBody())
            {
                os.write(corpo);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        avvia(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Server ricette in ascolto");
    }
}
