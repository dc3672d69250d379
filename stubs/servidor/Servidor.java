// Stand-in for the conference backend addUserH17.php, which can't be had: a small HTTP server
// that answers the app's multipart POSTs (field accion) with JSON arrays, from the plain files
// beside it (usuarios.txt, eventos.txt). Open sessions and registrations live in memory.
// Run it alone from the project's root: java stubs/servidor/Servidor.java PORT
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The two file tables are read once per instance, while sesiones and registros change only inside
 * the synchronized responder, so they start empty with every new Servidor.
 */
public class Servidor {

    // usuarios: id|usuario|contrasena|tipo|apellidos|nombre
    private final List<String[]> usuarios = leer("usuarios.txt");
    // eventos: IdEvento|categoria|IdDia|HInicio|Lugar|cupo|Titulo|Descripcion
    private final List<String[]> eventos = leer("eventos.txt");
    /**
     * Ids of logged-in users; a second login by the same user gives J until action S removes the
     * id.
     */
    private final Set<String> sesiones = new HashSet<>();
    /**
     * One registration per user: a second Re by the same user gives R, whatever the event.
     */
    private final Map<String, String> registros = new HashMap<>(); // IdUsuario -> IdEvento
    private final HttpServer server;

    public Servidor(int puerto) throws IOException {
        // Binding to loopback keeps the server local; port 0 lets the system pick a free port,
        // which direccion reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        server.createContext("/addUserH17.php", this::atender);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Servidor servidor = new Servidor(Integer.parseInt(args[0]));
        System.out.println("Servidor: " + servidor.direccion());
    }

    public String direccion() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/addUserH17.php";
    }

    public void detener() {
        server.stop(0);
    }

    private static List<String[]> leer(String archivo) {
        List<String[]> filas = new ArrayList<>();
        try {
            for (String linea : Files.readAllLines(Path.of("stubs", "servidor", archivo))) {
                if (!linea.isBlank() && !linea.startsWith("#")) {
                    // split takes a regex, so the bar is escaped; it drops trailing empty fields,
                    // so a row's last field must be non-empty for indexes like e[7] to exist.
                    filas.add(linea.split("\\|"));
                }
            }
        } catch (IOException e) {
            // Field initialisers run before the constructor body, so a missing file stops
            // construction before any server starts.
            throw new IllegalStateException("stubs/servidor/" + archivo, e);
        }
        return filas;
    }

    private void atender(HttpExchange ex) throws IOException {
        // The answer is encoded first so its byte count can be sent as the exact body length.
        byte[] respuesta = responder(campos(ex)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, respuesta.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(respuesta);
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, String> campos(HttpExchange ex) throws IOException {
        Map<String, String> campos = new HashMap<>();
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Without a boundary, e.g. a urlencoded form, no fields are found, so responder sees no
        // accion and answers [].
        if (tipo == null || !tipo.contains("boundary=")) {
            return campos;
        }
        // 9 is the length of boundary=; with boundary=xyz the body is split on --xyz.
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        // The preamble and the closing -- after the last delimiter hold no name=", so the check
        // below skips them.
        for (String parte : cuerpo.split(Pattern.quote(limite))) {
            // indexOf gives -1 when absent, so these become 5 and 3, which the next test catches.
            int nombre = parte.indexOf("name=\"") + 6;
            int valor = parte.indexOf("\r\n\r\n") + 4;
            if (nombre < 6 || valor < 4) {
                continue;
            }
            String texto = parte.substring(valor);
            // The CRLF before the next delimiter is not part of the value: abc\r\n becomes abc.
            if (texto.endsWith("\r\n")) {
                texto = texto.substring(0, texto.length() - 2);
            }
            // The name runs to the next quote; a repeated name keeps its last value.
            campos.put(parte.substring(nombre, parte.indexOf('"', nombre)), texto);
        }
        return campos;
    }

    /**
     * synchronized so concurrent exchanges never interleave changes to the plain HashSet and
     * HashMap.
     */
    private synchronized String responder(Map<String, String> campos) {
        String accion = campos.getOrDefault("accion", "");
        switch (accion) {
            case "L":
                // A missing user or password comes through as null, matches no row and gives T.
                return login(campos.get("user"), campos.get("password"));
            case "S":
                // Answers OK even for an id with no open session.
                sesiones.remove(campos.get("IdUsuario"));
                return resultado("OK");
            case "EA":
            case "PG":
                return lista(e -> true);
            case "SE":
            case "SP":
            case "MR":
            case "SEsp":
                // These actions double as categories: an event is listed when column 1 equals the
                // action, e.g. SEsp.
                return lista(e -> e[1].equals(accion));
            case "Age":
                // eventos is a comma-separated id list matched exactly, e.g. 3,7 lists events 3
                // and 7, but 3, 7 misses 7.
                List<String> ids = Arrays.asList(campos.getOrDefault("eventos", "").split(","));
                return lista(e -> ids.contains(e[0]));
            case "Re":
                return registrar(campos.get("IdUsuario"), campos.get("IdEvento"));
            default:
                return "[]";
        }
    }

    private String login(String usuario, String contrasena) {
        for (String[] u : usuarios) {
            if (u[1].equals(usuario) && u[2].equals(contrasena)) {
                // Set.add returns false for an id already present, so an open session gives J
                // instead of a second login.
                if (!sesiones.add(u[0])) {
                    return resultado("J");
                }
                return "[" + objeto("resultado", "E", "id_rol", u[0], "tipo", u[3],
                        "apellidos", u[4], "nombre", u[5]) + "]";
            }
        }
        // Reached when no row has both this user name and password.
        return resultado("T");
    }

    /** OK when the special session has room and the user holds no registration yet. */
    private String registrar(String idUsuario, String idEvento) {
        for (String[] e : eventos) {
            // Only SEsp events take registrations; any other id falls through to N.
            if (e[0].equals(idEvento) && e[1].equals("SEsp")) {
                // Checked before capacity, so a registered user gets R even when the session is
                // full.
                if (registros.containsKey(idUsuario)) {
                    return resultado("R");
                }
                // Column 5 caps the count: with cupo 2 and two registrations, ocupado is 2 and the
                // answer is C.
                if (ocupado(idEvento) >= Integer.parseInt(e[5])) {
                    return resultado("C");
                }
                registros.put(idUsuario, idEvento);
                return resultado("OK");
            }
        }
        return resultado("N");
    }

    private int ocupado(String idEvento) {
        int n = 0;
        for (String registrado : registros.values()) {
            if (registrado.equals(idEvento)) {
                n++;
            }
        }
        return n;
    }

    private String lista(Predicate<String[]> filtro) {
        List<String> objetos = new ArrayList<>();
        for (String[] e : eventos) {
            if (filtro.test(e)) {
                // HInicio must hold a colon, e.g. 09:30 gives Horas 09 and Minutos 30.
                String[] hora = e[3].split(":");
                // Lugar fills both IdLugar and Lugares; Ocupado is the live count, so lists
                // reflect earlier Re calls.
                objetos.add(objeto("IdEvento", e[0], "Titulo", e[6], "Descripcion", e[7], "IdDia", e[2],
                        "HInicio", e[3], "Horas", hora[0], "Minutos", hora[1], "IdLugar", e[4],
                        "Lugares", e[4], "cupo", e[5], "Ocupado", String.valueOf(ocupado(e[0]))));
            }
        }
        return "[" + String.join(",", objetos) + "]";
    }

    private static String resultado(String valor) {
        return "[" + objeto("resultado", valor) + "]";
    }

    /**
     * Keys and values alternate, e.g. (resultado, OK) gives {"resultado":"OK"}; every value,
     * numbers included, becomes a JSON string.
     */
    private static String objeto(String... claveValor) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < claveValor.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(texto(claveValor[i])).append(':').append(texto(claveValor[i + 1]));
        }
        return json.append('}').toString();
    }

    private static String texto(String valor) {
        // Backslashes are doubled first so those added before quotes are not doubled again.
        return '"' + valor.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
