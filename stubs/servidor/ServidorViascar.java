/*
 * Stand-in for the company's backend: a small working replacement of the
 * company's dispatch server for the driver app.
 *
 *  - HTTP (puerto 80, fijo: la URL de la app no lleva puerto): los scripts .asp de /viascar/...
 *    que pide la app, y la consola del operador en /operador/... (empuja mensajes por el socket).
 *  - Socket TCP (puerto 5120, fijo como el recurso de la app): canal de avisos a los equipos;
 *    de la app solo llegan "M|1|IMEI" y el keep-alive.
 *  - Estado en memoria, sembrado desde datos.txt (-Dviascar.datos=ruta para otro archivo).
 *  - Escucha solo en 127.0.0.1 (-Dviascar.ip=otra direccion de loopback). Una linea por
 *    peticion/aviso en la salida estandar.
 *
 * Ejecutar (JDK 17, sin compilar):  java stubs/servidor/ServidorViascar.java
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class ServidorViascar {

    static final Charset LATIN1 = StandardCharsets.ISO_8859_1, UTF8 = StandardCharsets.UTF_8;
    static final String SEC = "\u00AC";                 // separador de secciones (byte 0xAC)
    static final Object CANDADO = new Object();         // protege todo el estado y los sockets
    static final Map<String, Conexion> sockets = new HashMap<>(); // IMEI -> socket (sobrevive a reiniciar)
    static Datos d;
    static Path archivoDatos;
    static PrintStream salida;

    // Estados de servicio (los de la app, mas 1, 14 y 20 propios del servidor)
    static final int PENDIENTE = 1, EN_PROCESO = 2, ANULADO = 4, ACEPTADO = 8, ESPERA_CONF = 10,
            POR_CONFIRMAR = 13, ANULADO_CERRADO = 14, EN_PUNTO = 15, CERRADO = 20;
    static final Set<Integer> ACTIVOS = Set.of(EN_PROCESO, ANULADO, ACEPTADO, ESPERA_CONF, POR_CONFIRMAR, EN_PUNTO);
    static final Set<Integer> EN_CURSO = Set.of(ACEPTADO, EN_PUNTO, EN_PROCESO);

    // Nombres de parametro conocidos: un trozo "x=y" tras un & solo abre parametro nuevo si x es
    // uno de estos; si no, es texto libre (p.ej. un vale con &) y se pega al valor anterior.
    static final Set<String> NOMBRES = Set.of("numcelular", "numerocelular", "modo", "tipsolicit", "latitud",
            "longitud", "altitud", "velocidad", "numsatelit", "exactitud", "horasist", "vectdirec", "timedet",
            "indexceso", "idservicio", "idestserv", "idestunidad", "mododata", "codconductor", "codvehiculo",
            "idequipocel", "comando", "codestunidad", "codparadero", "idconductor", "idvehiculo", "idpuntdest",
            "tipdato", "dato", "dato2", "tipdocum", "seriedocum", "idparadero", "consulta", "idempresa",
            "idcliente", "idusuario", "idzonaorig", "idzonadest", "numvale", "escredito",
            "imei", "texto", "codigo", "estado", "id", "tarifa", "paradero", "refrescar", "zonadest", "obs");
    static final String[] CAMPOS_GPS = {"latitud", "longitud", "altitud", "velocidad", "exactitud", "horasist",
            "vectdirec", "timedet", "idservicio", "idestserv", "idestunidad"};

    // ================================================================ entidades
    static class Equipo {
        String imei, numero = "", conductor = "", vehiculo = "";
        long id, idServicio;                              // idServicio = servicio actual (0 = ninguno)
        int estUnidad = 4, esNegRechServ, confAcepServAuto, maxTimeLectAuto = 20, esIngKilomet, idAlerta,
            segLectGPS = 10, numSegEnvio = 10, numGps;
        boolean sesion = true;
        Map<String, String> gps = new LinkedHashMap<>(); // ultima posicion recibida
    }
    static class Vehiculo { String codigo, conductor = "", km = "", tanque = ""; }
    static class Zona { String id, nombre, codigo = "", lat, lng; int grupo; List<String[]> vertices = new ArrayList<>(); }
    static class Paradero { String codigo, nombre, ubicacion, lat = "", lng = ""; List<EnCola> cola = new ArrayList<>(); }
    static class EnCola { String vehiculo, hora, lat = "", lng = ""; }
    static class Cliente { String id, nombre, zona = "", telefono = "", vale = "", direccion = "", lat = "", lng = ""; }
    static class Usuario { String id, cliente = "", nombre, telefono = ""; }
    static class Parada { long id; String direccion = "", lat = "", lng = "", zona = "", peaje = "", estac = "", aire = "", tesp = ""; }
    static class Servicio {
        long id; int estado;
        String codSep, fecha, hora, cliente = "", usuario = "", vehiculo = "", conductor = "", imei = "", grupo = "", obs = "";
        Set<String> ofrecidoA = new LinkedHashSet<>();    // vehiculos a los que se ofrece (estado 1)
        double tarifa, adelanto; boolean credito;
        int mostObs = 1, mostAdel, oblgVale, mostDoc = 1, oblgDoc; String tipFinaliz = "";
        String vale = "", docTipo = "", docSerie = "", docNum = "";
        String kmAnt = "", kmIni = "", kmFin = "", kmRet = "", tanqAnt = "", tanqIni = "", tanqFin = "", tanqRet = "";
        String horaLlegada = "", fechaIni = "", horaIni = "", fechaFin = "", horaFin = "";
        List<Parada> paradas = new ArrayList<>();
    }

    // ================================================================ datos (semilla + estado vivo)
    static class Datos {
        String titulo = "TAXI", cargaZona = "1";
        double tarifaBase = 15, tarifaTaller = 15, costoAire = 3, costoMinEspera = 0.4;
        Map<String, Equipo> equipos = new LinkedHashMap<>();
        Map<String, String> conductores = new LinkedHashMap<>();
        Map<String, Vehiculo> vehiculos = new LinkedHashMap<>();   // clave en mayusculas
        Map<String, Zona> zonas = new LinkedHashMap<>();
        Map<String, Paradero> paraderos = new LinkedHashMap<>();   // clave en mayusculas
        Map<String, Cliente> clientes = new LinkedHashMap<>();
        Map<String, Usuario> usuarios = new LinkedHashMap<>();
        List<String[]> documentos = new ArrayList<>();
        TreeMap<Long, Servicio> servicios = new TreeMap<>();
        long sigServicio, sigParada;

        static Datos cargar(Path f) throws IOException {
            Datos d = new Datos();
            int nl = 0;
            for (String linea : Files.readAllLines(f, UTF8)) {
                nl++;
                linea = linea.strip();
                if (linea.isEmpty() || linea.startsWith("#")) continue;
                String[] t = linea.split("\\|");
                Map<String, String> a = new HashMap<>();
                for (int i = 1; i < t.length; i++) {
                    int e = t[i].indexOf('=');
                    if (e > 0) a.put(t[i].substring(0, e).trim().toLowerCase(Locale.ROOT), t[i].substring(e + 1).trim());
                }
                try { d.registro(t[0].trim().toUpperCase(Locale.ROOT), a); }
                catch (RuntimeException ex) { throw new IllegalArgumentException(f + " linea " + nl + ": " + ex.getMessage(), ex); }
            }
            d.completar();
            return d;
        }

        void registro(String tipo, Map<String, String> a) {
            switch (tipo) {
                case "EMPRESA" -> {
                    titulo = s(a, "titulo", titulo); cargaZona = s(a, "cargazona", cargaZona);
                    tarifaBase = dbl(a, "tarifabase", tarifaBase); tarifaTaller = dbl(a, "tarifataller", tarifaTaller);
                    costoAire = dbl(a, "costoaire", costoAire); costoMinEspera = dbl(a, "costominespera", costoMinEspera);
                }
                case "CONDUCTOR" -> conductores.put(req(a, "codigo"), s(a, "nombre", ""));
                case "VEHICULO" -> {
                    Vehiculo v = new Vehiculo(); v.codigo = req(a, "codigo");
                    v.conductor = s(a, "conductor", ""); v.km = s(a, "km", ""); v.tanque = s(a, "tanque", "");
                    vehiculos.put(v.codigo.toUpperCase(Locale.ROOT), v);
                }
                case "EQUIPO" -> {
                    Equipo e = new Equipo(); e.imei = req(a, "imei"); e.id = Long.parseLong(req(a, "id"));
                    e.numero = s(a, "numero", ""); e.conductor = s(a, "conductor", ""); e.vehiculo = s(a, "vehiculo", "");
                    e.estUnidad = ent(a, "estunidad", 4); e.esNegRechServ = ent(a, "esnegrechserv", 0);
                    e.confAcepServAuto = ent(a, "confacepservauto", 0); e.maxTimeLectAuto = ent(a, "maxtimelectauto", 20);
                    e.esIngKilomet = ent(a, "esingkilomet", 0); e.idAlerta = ent(a, "idalerta", 0);
                    e.segLectGPS = ent(a, "seglectgps", 10); e.numSegEnvio = Math.max(1, ent(a, "numsegenvio", 10));
                    equipos.put(e.imei, e);
                }
                case "ZONA" -> {
                    Zona z = new Zona(); z.id = req(a, "id"); z.nombre = s(a, "nombre", z.id); z.codigo = s(a, "codigo", "");
                    z.lat = req(a, "lat"); z.lng = req(a, "lng"); z.grupo = ent(a, "grupo", 0);
                    Double.parseDouble(z.lat); Double.parseDouble(z.lng);   // la app no perdona decimales malos
                    zonas.put(z.id, z);
                }
                case "VERTICE" -> {
                    Zona z = zonas.get(req(a, "zona"));
                    if (z == null) throw new IllegalArgumentException("zona desconocida " + a.get("zona"));
                    z.vertices.add(new String[]{req(a, "lat"), req(a, "lng")});
                }
                case "PARADERO" -> {
                    Paradero p = new Paradero(); p.codigo = req(a, "codigo"); p.nombre = s(a, "nombre", p.codigo);
                    p.ubicacion = s(a, "ubicacion", p.nombre); p.lat = s(a, "lat", ""); p.lng = s(a, "lng", "");
                    paraderos.put(p.codigo.toUpperCase(Locale.ROOT), p);
                }
                case "COLA" -> {
                    Paradero p = paraderos.get(req(a, "paradero").toUpperCase(Locale.ROOT));
                    if (p == null) throw new IllegalArgumentException("paradero desconocido " + a.get("paradero"));
                    EnCola c = new EnCola(); c.vehiculo = req(a, "vehiculo"); c.hora = s(a, "hora", "");
                    c.lat = s(a, "lat", ""); c.lng = s(a, "lng", ""); p.cola.add(c);
                }
                case "CLIENTE" -> {
                    Cliente c = new Cliente(); c.id = req(a, "id"); c.nombre = s(a, "nombre", ""); c.zona = s(a, "zona", "");
                    c.telefono = s(a, "telefono", ""); c.vale = s(a, "vale", ""); c.direccion = s(a, "direccion", "");
                    c.lat = s(a, "lat", ""); c.lng = s(a, "lng", ""); clientes.put(c.id, c);
                }
                case "USUARIO" -> {
                    Usuario u = new Usuario(); u.id = req(a, "id"); u.cliente = s(a, "cliente", "");
                    u.nombre = s(a, "nombre", ""); u.telefono = s(a, "telefono", ""); usuarios.put(u.id, u);
                }
                case "DOCUMENTO" -> documentos.add(new String[]{req(a, "tipo"), req(a, "serie")});
                case "SERVICIO" -> {
                    Servicio v = new Servicio(); v.id = Long.parseLong(req(a, "id")); v.estado = ent(a, "estado", PENDIENTE);
                    v.codSep = s(a, "codsep", String.valueOf(v.id)); v.fecha = s(a, "fecha", fecha()); v.hora = s(a, "hora", hora());
                    v.cliente = s(a, "cliente", ""); v.usuario = s(a, "usuario", ""); v.vehiculo = s(a, "vehiculo", "");
                    v.conductor = s(a, "conductor", ""); v.grupo = s(a, "grupo", ""); v.obs = s(a, "obs", "");
                    for (String o : s(a, "ofrecidoa", "").split(",")) if (!o.isBlank()) v.ofrecidoA.add(o.trim().toUpperCase(Locale.ROOT));
                    v.tarifa = dbl(a, "tarifa", tarifaBase); v.adelanto = dbl(a, "adelanto", 0); v.credito = ent(a, "escredito", 0) == 1;
                    v.mostObs = ent(a, "mostobs", 1); v.mostAdel = ent(a, "mostadel", 0); v.oblgVale = ent(a, "oblgvale", 0);
                    v.mostDoc = ent(a, "mostdoc", 1); v.oblgDoc = ent(a, "oblgdoc", 0); v.tipFinaliz = s(a, "tipfinaliz", "");
                    v.vale = s(a, "vale", ""); v.docTipo = s(a, "doctipo", ""); v.docSerie = s(a, "docserie", ""); v.docNum = s(a, "docnum", "");
                    v.kmAnt = s(a, "kmant", ""); v.kmIni = s(a, "kmini", ""); v.kmFin = s(a, "kmfin", ""); v.kmRet = s(a, "kmret", "");
                    v.tanqAnt = s(a, "tanqant", ""); v.tanqIni = s(a, "tanqini", ""); v.tanqFin = s(a, "tanqfin", ""); v.tanqRet = s(a, "tanqret", "");
                    v.horaLlegada = s(a, "horallegada", ""); v.fechaIni = s(a, "fechaini", ""); v.horaIni = s(a, "horaini", "");
                    v.fechaFin = s(a, "fechafin", ""); v.horaFin = s(a, "horafin", "");
                    servicios.put(v.id, v);
                }
                case "PARADA" -> {
                    Servicio v = servicios.get(Long.parseLong(req(a, "servicio")));
                    if (v == null) throw new IllegalArgumentException("servicio desconocido " + a.get("servicio"));
                    Parada p = new Parada(); p.id = Long.parseLong(req(a, "id")); p.direccion = s(a, "direccion", "");
                    p.lat = s(a, "lat", ""); p.lng = s(a, "lng", ""); p.zona = s(a, "zona", ""); p.peaje = s(a, "peaje", "");
                    p.estac = s(a, "estac", ""); p.aire = s(a, "aire", ""); p.tesp = s(a, "tesp", ""); v.paradas.add(p);
                }
                default -> throw new IllegalArgumentException("tipo de registro desconocido " + tipo);
            }
        }

        /** Enlaza servicios actuales con sus equipos, unidades en cola y calcula los siguientes ids. */
        void completar() {
            long maxParada = 0;
            for (Servicio v : servicios.values()) {
                if (v.paradas.isEmpty()) throw new IllegalArgumentException("servicio " + v.id + " sin paradas");
                for (Parada p : v.paradas) {
                    maxParada = Math.max(maxParada, p.id);
                    Zona z = zonas.get(p.zona);
                    if (p.lat.isEmpty() && (z == null || z.vertices.isEmpty()))
                        throw new IllegalArgumentException("parada " + p.id + ": sin coordenadas y su zona no tiene poligono");
                }
                Equipo e = equipoDeVehiculo(this, v.vehiculo);
                if (e != null && ACTIVOS.contains(v.estado)) {
                    if (e.idServicio != 0) throw new IllegalArgumentException("equipo " + e.imei + " con dos servicios actuales");
                    e.idServicio = v.id; v.imei = e.imei;
                    if (v.conductor.isEmpty()) v.conductor = e.conductor;
                }
            }
            for (Equipo e : equipos.values()) if (paraderoDe(this, e.vehiculo) != null) e.estUnidad = 1;
            sigServicio = servicios.isEmpty() ? 1 : servicios.lastKey() + 1;
            sigParada = maxParada + 1;
        }
    }

    // utilidades de lectura de la semilla
    static String s(Map<String, String> a, String k, String def) { String v = a.get(k); return v == null ? def : v; }
    static String req(Map<String, String> a, String k) {
        String v = a.get(k); if (v == null || v.isEmpty()) throw new IllegalArgumentException("falta " + k); return v;
    }
    static int ent(Map<String, String> a, String k, int def) { String v = a.get(k); return v == null || v.isEmpty() ? def : Integer.parseInt(v); }
    static double dbl(Map<String, String> a, String k, double def) { String v = a.get(k); return v == null || v.isEmpty() ? def : Double.parseDouble(v); }

    // ================================================================ arranque
    public static void main(String[] args) throws Exception {
        salida = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF8);
        String ruta = System.getProperty("viascar.datos");
        if (ruta == null) ruta = Files.exists(Paths.get("stubs/servidor/datos.txt")) ? "stubs/servidor/datos.txt" : "datos.txt";
        archivoDatos = Paths.get(ruta);
        d = Datos.cargar(archivoDatos);
        InetAddress lo = InetAddress.getByName(System.getProperty("viascar.ip", "127.0.0.1"));
        ServerSocket http = new ServerSocket(80, 50, lo), sock = new ServerSocket(5120, 50, lo);
        log("ServidorViascar: HTTP " + lo.getHostAddress() + ":80, socket " + lo.getHostAddress() + ":5120, datos " + archivoDatos
                + " (" + d.equipos.size() + " equipos, " + d.servicios.size() + " servicios)");
        hilo(() -> escuchar(sock, true));
        escuchar(http, false);
    }

    static void hilo(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    static void escuchar(ServerSocket ss, boolean esSocket) {
        while (true) {
            try {
                Socket s = ss.accept();
                hilo(() -> { if (esSocket) atenderSocket(s); else atenderHttp(s); });
            } catch (IOException e) { log("ERROR aceptando conexion: " + e.getMessage()); }
        }
    }

    static void log(String linea) { synchronized (salida) { salida.println(linea); salida.flush(); } }

    static String resumen(String r) {
        String t = r.replace("\r", "").replace("\n", " ; ");
        return t.length() > 160 ? t.substring(0, 160) + "... (" + r.length() + " bytes)" : t;
    }

    // ================================================================ HTTP
    record Resp(int codigo, String cuerpo) {}

    static void atenderHttp(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream cab = new ByteArrayOutputStream();
            int b, n = 0;
            while ((b = in.read()) >= 0 && cab.size() < 65536) {   // cabecera hasta linea en blanco
                cab.write(b);
                byte[] x = cab.toByteArray(); n = x.length;
                if (n >= 2 && x[n - 1] == '\n' && (x[n - 2] == '\n' || (n >= 4 && x[n - 2] == '\r' && x[n - 3] == '\n'))) break;
            }
            String texto = cab.toString(LATIN1);
            String linea = texto.split("\n", 2)[0].replace("\r", "");
            int sp = linea.indexOf(' ');
            if (sp < 0) return;
            String metodo = linea.substring(0, sp), resto = linea.substring(sp + 1);
            int h = resto.lastIndexOf(" HTTP/");                 // destino: entre el metodo y el ultimo " HTTP/"
            String destino = (h >= 0 ? resto.substring(0, h) : resto).trim();
            int q = destino.indexOf('?');
            String ruta = decodificar(q < 0 ? destino : destino.substring(0, q));
            Map<String, String> p = parametros(q < 0 ? "" : destino.substring(q + 1));
            Resp r;
            try { r = despachar(ruta, p); }
            catch (Exception e) { e.printStackTrace(salida); r = new Resp(500, ""); }
            byte[] cuerpo = r.cuerpo().getBytes(LATIN1);
            String estado = r.codigo() == 200 ? "200 OK" : r.codigo() == 404 ? "404 Not Found" : "500 Internal Server Error";
            String resp = "HTTP/1.1 " + estado + "\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Length: "
                    + cuerpo.length + "\r\nConnection: close\r\n\r\n";
            OutputStream o = s.getOutputStream();
            o.write(resp.getBytes(LATIN1));
            o.write(cuerpo);
            o.flush();
            log("HTTP " + metodo + " " + destino + " -> " + (r.codigo() == 200 ? "" : r.codigo() + " ") + resumen(r.cuerpo()));
        } catch (IOException e) { /* cliente se fue */ }
    }

    /** Parametros de la consulta, tolerante: valores sin codificar que pueden llevar espacios o &. */
    static Map<String, String> parametros(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        String ult = null;
        if (q.isEmpty()) return m;
        for (String tr : q.split("&", -1)) {
            int e = tr.indexOf('=');
            String n = e > 0 ? decodificar(tr.substring(0, e)).trim().toLowerCase(Locale.ROOT) : null;
            if (n != null && !m.containsKey(n) && (ult == null || NOMBRES.contains(n))) {
                m.put(n, decodificar(tr.substring(e + 1))); ult = n;
            } else if (ult != null) m.put(ult, m.get(ult) + "&" + decodificar(tr));
        }
        return m;
    }

    /** %xx a bytes; el resultado se lee como UTF-8 si es valido, si no como Latin-1. '+' queda igual. */
    static String decodificar(String s) {
        byte[] b = s.getBytes(LATIN1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                o.write(hex(b[i + 1]) * 16 + hex(b[i + 2])); i += 2;
            } else o.write(b[i]);
        }
        byte[] r = o.toByteArray();
        try { return UTF8.newDecoder().decode(ByteBuffer.wrap(r)).toString(); }
        catch (CharacterCodingException e) { return new String(r, LATIN1); }
    }
    static int hex(byte c) { return Character.digit((char) c, 16); }

    static String v(Map<String, String> p, String n) { String x = p.get(n); return x == null ? "" : x.trim(); }

    static Resp despachar(String ruta, Map<String, String> p) throws IOException {
        String r = ruta.toLowerCase(Locale.ROOT);
        synchronized (CANDADO) {
            if (r.startsWith("/viascar/")) {
                String c = switch (r.substring(r.lastIndexOf('/') + 1)) {
                    case "default3g.asp" -> default3g(p);
                    case "devlistado.asp" -> devListado(p);
                    case "registrarposgps.asp" -> registrarGps(p);
                    case "regservicio.asp" -> regServicio(p);
                    case "ejeccommand.asp" -> ejecCommand(p);
                    case "servpend.asp" -> servPend(p);
                    case "detservicio.asp" -> detServicio(p);
                    case "detmultdest.asp" -> detMultDest(p);
                    case "devpuntgpsservicio.asp" -> devPuntGps(p);
                    case "regingdato3g.asp", "regingdatomsm.asp" -> regIngDato(p);
                    case "tipdocseriedocserv.asp" -> tipDocSerie();
                    case "devmovilparaderolatlng.asp" -> movilesParadero(p);
                    case "querybusqueda.asp" -> queryBusqueda(p);
                    case "command.asp" -> command(p);
                    case "regservtaller.asp" -> regServTaller(p);
                    case "histservicio.asp" -> histServicio(p);
                    default -> null;
                };
                return c == null ? new Resp(404, "") : new Resp(200, c);
            }
            if (r.startsWith("/operador")) return new Resp(200, operador(r.replaceFirst("^/operador/?", ""), p));
            return new Resp(404, "");
        }
    }

    // ================================================================ utilidades de estado
    static String fecha() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")); }
    static String hora() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm")); }
    static String dinero(double x) { return String.format(Locale.US, "%.2f", x); }
    static long num(String x) { try { return Long.parseLong(x.trim()); } catch (Exception e) { return -1; } }
    static double monto(String x) { try { return Double.parseDouble(x.trim().replace(',', '.')); } catch (Exception e) { return 0; } }
    /** Los valores no pueden llevar separadores del protocolo ni saltos de linea. */
    static String limpio(Object o) {
        return String.valueOf(o == null ? "" : o).replace('|', '/').replace('\\', '/').replace('\u00AC', '-').replace('\n', ' ').replace('\r', ' ');
    }
    static String unir(Object... f) { return Arrays.stream(f).map(ServidorViascar::limpio).collect(Collectors.joining("|")); }
    static String filas(List<String> l) { return String.join("\\", l); }   // sin separador final

    static Equipo equipoDeVehiculo(Datos d, String veh) {
        if (veh == null || veh.isEmpty()) return null;
        for (Equipo e : d.equipos.values()) if (e.vehiculo.equalsIgnoreCase(veh)) return e;
        return null;
    }
    static Paradero paraderoDe(Datos d, String veh) {
        for (Paradero p : d.paraderos.values()) for (EnCola c : p.cola) if (c.vehiculo.equalsIgnoreCase(veh)) return p;
        return null;
    }
    static int posicionEnCola(Paradero p, String veh) {
        for (int i = 0; i < p.cola.size(); i++) if (p.cola.get(i).vehiculo.equalsIgnoreCase(veh)) return i + 1;
        return 0;
    }
    static void salirCola(String veh) { for (Paradero p : d.paraderos.values()) p.cola.removeIf(c -> c.vehiculo.equalsIgnoreCase(veh)); }
    static Servicio actual(Equipo e) { return e.idServicio > 0 ? d.servicios.get(e.idServicio) : null; }
    static String nombreConductor(String cod) { return d.conductores.getOrDefault(cod, cod); }
    static String nombreCliente(Servicio s) { Cliente c = d.clientes.get(s.cliente); return c == null ? "" : c.nombre; }
    static String nombreUsuario(Servicio s) { Usuario u = d.usuarios.get(s.usuario); return u == null ? "" : u.nombre; }
    static Vehiculo vehiculo(String cod) {
        return d.vehiculos.computeIfAbsent(cod.toUpperCase(Locale.ROOT), k -> { Vehiculo v = new Vehiculo(); v.codigo = cod; return v; });
    }

    static List<Servicio> pendientesDe(Equipo e) {
        List<Servicio> l = new ArrayList<>();
        for (Servicio s : d.servicios.values())
            if (s.estado == PENDIENTE && s.ofrecidoA.contains(e.vehiculo.toUpperCase(Locale.ROOT))) l.add(s);
        return l;
    }

    static String textoEstado(int e) {
        return switch (e) {
            case PENDIENTE -> "pendiente"; case EN_PROCESO -> "en proceso"; case ANULADO -> "anulado";
            case ACEPTADO -> "aceptado"; case ESPERA_CONF -> "en espera de confirmacion"; case POR_CONFIRMAR -> "por confirmar";
            case ANULADO_CERRADO -> "anulado (cerrado)"; case EN_PUNTO -> "con la unidad en el punto"; case CERRADO -> "cerrado";
            default -> "estado " + e;
        };
    }
    static String textoUnidad(int u) {
        return switch (u) {
            case 1 -> "en paradero"; case 2 -> "en proceso"; case 3 -> "almuerzo"; case 4 -> "disponible"; case 6 -> "averia temporal";
            case 7 -> "indispuesto"; case 8 -> "servicio calle"; case 9 -> "accidente"; case 10 -> "en trafico"; case 11 -> "grifo";
            default -> "estado " + u;
        };
    }

    /** Totales del servicio: tarifa + extras de todas sus paradas. */
    static class Totales { double peaje, estac, aire, espera, subtotal, contado, credito; int tesp; }
    static Totales totales(Servicio s) {
        Totales t = new Totales();
        for (Parada p : s.paradas) {
            t.peaje += monto(p.peaje); t.estac += monto(p.estac);
            if (p.aire.equalsIgnoreCase("Yes")) t.aire += d.costoAire;
            t.tesp += (int) monto(p.tesp);
        }
        t.espera = t.tesp * d.costoMinEspera;
        t.subtotal = s.tarifa + t.peaje + t.estac + t.aire + t.espera;
        if (s.credito) t.credito = t.subtotal; else t.contado = Math.max(0, t.subtotal - s.adelanto);
        return t;
    }

    /** Busca la unidad por codvehiculo (o idVehiculo), luego idequipocel, luego codconductor. */
    static Equipo buscarUnidad(Map<String, String> p) {
        String veh = v(p, "codvehiculo").isEmpty() ? v(p, "idvehiculo") : v(p, "codvehiculo");
        Equipo e = equipoDeVehiculo(d, veh);
        if (e == null && veh.isEmpty()) {
            String ideq = v(p, "idequipocel"), cond = conductorPedido(p);
            for (Equipo x : d.equipos.values())
                if (!ideq.isEmpty() ? String.valueOf(x.id).equals(ideq) : !cond.isEmpty() && x.conductor.equalsIgnoreCase(cond)) return x;
        }
        return e;
    }
    static String conductorPedido(Map<String, String> p) { return v(p, "codconductor").isEmpty() ? v(p, "idconductor") : v(p, "codconductor"); }
    static String errorUnidad(Equipo e, Map<String, String> p) {
        if (e == null) return "1|Unidad no registrada. Comuniquese con la central";
        String cond = conductorPedido(p);
        if (!cond.isEmpty() && !cond.equalsIgnoreCase(e.conductor)) return "1|El conductor " + cond + " no esta asignado a la unidad " + e.vehiculo;
        return null;
    }

    // ================================================================ /viascar/ : scripts de la app
    /** Foto del equipo, conductor, unidad y servicio actual (25 campos). */
    static String default3g(Map<String, String> p) {
        Equipo e = d.equipos.get(v(p, "numcelular"));
        if (e == null) return "1|Equipo no registrado. Comuniquese con la central";
        e.sesion = true;
        Servicio s = actual(e);
        Paradero pa = paraderoDe(d, e.vehiculo);
        String[] f = new String[25];
        Arrays.fill(f, "");
        f[0] = "0"; f[1] = "" + e.id; f[2] = e.numero; f[3] = d.titulo; f[4] = e.vehiculo; f[5] = e.conductor;
        if (s != null) { f[6] = "" + s.id; f[7] = "" + s.estado; }
        f[8] = "" + e.idAlerta; f[9] = "" + e.estUnidad; f[10] = "" + pendientesDe(e).size(); f[12] = "" + e.esNegRechServ;
        f[17] = "" + e.confAcepServAuto; f[18] = "" + e.maxTimeLectAuto; f[19] = "" + e.esIngKilomet;
        if (pa != null) { f[22] = pa.codigo; f[23] = pa.ubicacion; }
        f[24] = d.cargaZona;
        return unir((Object[]) f);
    }

    /** Zonas y poligonos. */
    static String devListado(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        if (v(p, "modo").equals("3"))
            for (Zona z : d.zonas.values()) l.add(unir(z.id, z.nombre, z.lat, z.lng, z.grupo));
        else if (v(p, "modo").equals("4"))
            for (Zona z : d.zonas.values())
                for (int i = 0; i < z.vertices.size(); i++) l.add(unir(z.id, i + 1, z.vertices.get(i)[0], z.vertices.get(i)[1]));
        return filas(l);
    }

    /** Posicion GPS: se guarda la ultima por IMEI y se responde el intervalo de envio. */
    static String registrarGps(Map<String, String> p) {
        Equipo e = d.equipos.get(v(p, "numerocelular"));
        if (e == null) return "1|Equipo no registrado. Comuniquese con la central";
        e.gps.clear();
        for (String k : CAMPOS_GPS) e.gps.put(k, v(p, k));
        e.gps.put("recibido", fecha() + " " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        e.numGps++;
        return "0|OK|" + e.segLectGPS + "|" + e.numSegEnvio + "|";
    }

    /** Comprueba la transicion desde -> hacia; null = seguir. Repetir una transicion ya hecha responde 0. */
    static String paso(Servicio s, int desde, int hacia, String accion) {
        if (s.estado == hacia) return "0|" + accion + " (ya registrado)";
        if (s.estado != desde)
            return "2|El servicio " + s.id + " esta " + textoEstado(s.estado) + ": no se puede " + accion.toLowerCase(Locale.ROOT);
        return null;
    }

    /** Las reglas de la app al finalizar: documento de pago si hay contado, si no el vale. */
    static String faltaDocumento(Servicio s) {
        if (s.mostDoc > 0 && totales(s).contado > 0) {
            if (s.oblgDoc > 0 && s.docNum.isEmpty()) return "2|Debe ingresar el documento de pago!";
        } else if (s.oblgVale == 1 && s.vale.isEmpty()) return "2|Debe ingresar el numero de vale!";
        return null;
    }

    /** Transiciones del servicio pedidas por la app (idestServ = codigo de accion). */
    static String regServicio(Map<String, String> p) {
        Equipo e = buscarUnidad(p);
        String err = errorUnidad(e, p);
        if (err != null) return err;
        Servicio s = d.servicios.get(num(v(p, "idservicio")));
        if (s == null) return "1|El servicio " + v(p, "idservicio") + " no existe";
        String cod = v(p, "idestserv");
        if (cod.equals("7")) return aceptar(e, s);
        boolean propio = s.vehiculo.equalsIgnoreCase(e.vehiculo);
        if (propio && cod.equals("13") && s.estado == CERRADO) return "0|Servicio ya confirmado";
        if (propio && cod.equals("4") && s.estado == ANULADO_CERRADO) return "0|Anulacion ya confirmada";
        if (e.idServicio != s.id) return "1|El servicio " + s.id + " no esta asignado a la unidad " + e.vehiculo;
        String r;
        switch (cod) {
            case "8" -> {                                   // 8 -> 15 unidad en el punto
                if ((r = paso(s, ACEPTADO, EN_PUNTO, "Registrar llegada")) != null) return r;
                s.estado = EN_PUNTO; s.horaLlegada = hora();
                return "0|Unidad en el punto";
            }
            case "15" -> {                                  // 15 -> 2 pasajero a bordo
                if ((r = paso(s, EN_PUNTO, EN_PROCESO, "Iniciar el servicio")) != null) return r;
                s.estado = EN_PROCESO; s.fechaIni = fecha(); s.horaIni = hora();
                return "0|Servicio en proceso";
            }
            case "2" -> {                                   // 2 -> 10 finalizar, totales calculados
                if ((r = paso(s, EN_PROCESO, ESPERA_CONF, "Finalizar")) != null) return r;
                if ((r = faltaDocumento(s)) != null) return r;
                Totales t = totales(s);
                s.estado = ESPERA_CONF; s.fechaFin = fecha(); s.horaFin = hora();
                return "0|Servicio finalizado. Total contado " + dinero(t.contado) + ", credito " + dinero(t.credito) + ". Espere confirmacion";
            }
            case "25" -> {                                  // 2 -> 10 finalizar con km, tras el km de retorno
                if ((r = paso(s, EN_PROCESO, ESPERA_CONF, "Cerrar el retorno")) != null) return r;
                if ((r = faltaDocumento(s)) != null) return r;
                s.estado = ESPERA_CONF; s.fechaFin = fecha(); s.horaFin = hora();
                return "0|Retorno registrado. Espere confirmacion";
            }
            case "13" -> {                                  // 13 -> cerrado, unidad libre
                if (s.estado != POR_CONFIRMAR) return "2|El servicio " + s.id + " esta " + textoEstado(s.estado) + ": aun no puede confirmarse";
                s.estado = CERRADO; liberar(e, s);
                return "0|Servicio confirmado";
            }
            case "4" -> {                                   // 4 leido: se suelta el servicio anulado
                if (s.estado != ANULADO) return "2|El servicio " + s.id + " no esta anulado";
                s.estado = ANULADO_CERRADO; liberar(e, s);
                return "0|Anulacion confirmada";
            }
            default -> { return "1|Codigo de estado " + cod + " no valido"; }
        }
    }

    static void liberar(Equipo e, Servicio s) {
        e.idServicio = 0; e.estUnidad = 4;
        Vehiculo vh = vehiculo(e.vehiculo);
        String km = !s.kmRet.isEmpty() ? s.kmRet : !s.kmFin.isEmpty() ? s.kmFin : s.kmIni;
        if (!km.isEmpty()) vh.km = km;
    }

    static String aceptar(Equipo e, Servicio s) {
        if (s.estado == ACEPTADO && e.idServicio == s.id) return "0|Servicio ya aceptado";
        if (s.estado == ANULADO || s.estado == ANULADO_CERRADO) return "2|El servicio " + s.id + " fue anulado";
        if (s.estado != PENDIENTE)
            return s.vehiculo.isEmpty() || s.vehiculo.equalsIgnoreCase(e.vehiculo)
                    ? "2|El servicio " + s.id + " ya no esta disponible" : "2|El servicio ya fue tomado por otra unidad";
        Servicio act = actual(e);
        if (act != null) return "2|Tiene un servicio en proceso (" + act.id + "). Finalice el servicio";
        asignar(e, s, ACEPTADO);
        return "0|Servicio aceptado";
    }

    /** Hace de s el servicio actual de la unidad: unidad 2, fuera de la cola, sin ofertas pendientes. */
    static void asignar(Equipo e, Servicio s, int estado) {
        s.vehiculo = e.vehiculo; s.conductor = e.conductor; s.imei = e.imei; s.ofrecidoA.clear(); s.estado = estado;
        Vehiculo vh = vehiculo(e.vehiculo);
        if (s.kmAnt.isEmpty()) { s.kmAnt = vh.km; s.tanqAnt = vh.tanque; }
        e.idServicio = s.id; e.estUnidad = 2;
        salirCola(e.vehiculo);
    }

    /** Comandos de unidad: 1 estado, 3 paradero, 11 salida. */
    static String ejecCommand(Map<String, String> p) {
        Equipo e = buscarUnidad(p);
        String err = errorUnidad(e, p);
        if (err != null) return err;
        Servicio s = actual(e);
        switch (v(p, "comando")) {
            case "1" -> {
                int u = (int) num(v(p, "codestunidad"));
                if (!Set.of(3, 4, 6, 7, 8, 9, 10, 11).contains(u)) return "1|Estado de unidad no valido: " + v(p, "codestunidad");
                if (s != null && EN_CURSO.contains(s.estado)) return "2|Tiene un servicio en proceso. Finalice el servicio";
                salirCola(e.vehiculo); e.estUnidad = u;
                return "0|Estado actualizado: " + textoUnidad(u);
            }
            case "3" -> {
                Paradero pa = d.paraderos.get(v(p, "codparadero").toUpperCase(Locale.ROOT));
                if (pa == null) return "1|El paradero " + v(p, "codparadero") + " no existe";
                if (s != null && EN_CURSO.contains(s.estado)) return "2|Tiene un servicio en proceso. Finalice el servicio";
                if (paraderoDe(d, e.vehiculo) != pa) {
                    salirCola(e.vehiculo);
                    EnCola c = new EnCola(); c.vehiculo = e.vehiculo; c.hora = hora(); pa.cola.add(c);
                }
                e.estUnidad = 1;
                return "0|Registrado en paradero " + pa.codigo + ", posicion " + posicionEnCola(pa, e.vehiculo);
            }
            case "11" -> {
                if (s != null) return "1|Tiene un servicio en proceso. Finalice el servicio";
                salirCola(e.vehiculo); e.estUnidad = 4; e.sesion = false;
                return "0|Hasta luego";
            }
            default -> { return "1|Comando " + v(p, "comando") + " no valido"; }
        }
    }

    /** Servicios pendientes ofrecidos a la unidad. */
    static String servPend(Map<String, String> p) {
        Equipo e = buscarUnidad(p);
        if (errorUnidad(e, p) != null) return "";
        List<String> l = new ArrayList<>();
        for (Servicio s : pendientesDe(e)) l.add(unir(s.id, s.fecha, s.hora, nombreCliente(s), s.paradas.get(0).direccion));
        return filas(l);
    }

    /** Detalle: modo 1 = resumen de 14 campos (ConfServicio); otro = 38 campos (ManServicio). */
    static String detServicio(Map<String, String> p) {
        Servicio s = d.servicios.get(num(v(p, "idservicio")));
        if (s == null) return "";
        Totales t = totales(s);
        String modo = v(p, "modo");
        if (modo.equals("1"))
            return unir(s.codSep, s.fechaIni.isEmpty() ? s.fecha : s.fechaIni, s.fechaFin, s.horaIni.isEmpty() ? s.hora : s.horaIni,
                    s.horaFin, dinero(t.contado), dinero(t.credito), "", dinero(t.subtotal), dinero(t.peaje), dinero(t.estac),
                    dinero(t.aire), t.tesp, dinero(t.espera));
        if (modo.equals("0")) {   // servicio vivo: debe ser de la unidad que lo pide
            String veh = v(p, "idvehiculo");
            if (!veh.isEmpty() && !veh.equalsIgnoreCase(s.vehiculo)) return "";
        }
        return unir(s.codSep, s.fecha, s.hora, nombreCliente(s), nombreUsuario(s), "", "", s.obs,
                dinero(t.contado), dinero(t.credito), dinero(s.adelanto), dinero(t.subtotal), dinero(t.peaje), dinero(t.estac),
                dinero(t.aire), t.tesp, dinero(t.espera), s.vale, s.paradas.size(), s.mostObs, s.mostAdel, s.oblgVale, s.estado,
                s.kmAnt, s.kmIni, s.kmFin, s.kmRet, s.tanqAnt, s.tanqIni, s.tanqFin, s.tanqRet,
                s.mostDoc, s.docTipo, s.docSerie, s.docNum, s.oblgDoc, s.grupo, s.tipFinaliz);
    }

    /** Paradas (origen + destinos), 7 campos por fila. */
    static String detMultDest(Map<String, String> p) {
        Servicio s = d.servicios.get(num(v(p, "idservicio")));
        if (s == null) return "";
        List<String> l = new ArrayList<>();
        for (int i = 0; i < s.paradas.size(); i++) {
            Parada x = s.paradas.get(i);
            l.add(unir(x.id, x.direccion, i, x.peaje, x.estac, x.aire, x.tesp));
        }
        return filas(l);
    }

    /** Cabecera + paradas para el mapa; el separador 0xAC es obligatorio. */
    static String devPuntGps(Map<String, String> p) {
        Servicio s = d.servicios.get(num(v(p, "idservicio")));
        if (s == null) return "";
        Cliente c = d.clientes.get(s.cliente);
        Usuario u = d.usuarios.get(s.usuario);
        List<String> l = new ArrayList<>();
        for (Parada x : s.paradas) l.add(unir(x.lat, x.lng, x.zona, x.direccion));
        return unir(c == null ? "" : c.nombre, c == null ? "" : c.telefono, u == null ? "" : u.nombre, u == null ? "" : u.telefono)
                + SEC + filas(l);
    }

    /** Datos del servicio: extras por parada, vale, km/tanque, documento de pago. */
    static String regIngDato(Map<String, String> p) {
        Equipo e = buscarUnidad(p);
        String err = errorUnidad(e, p);
        if (err != null) return err;
        Servicio s = d.servicios.get(num(v(p, "idservicio")));
        if (s == null) return "1|El servicio " + v(p, "idservicio") + " no existe";
        if (e.idServicio != s.id) return "1|El servicio " + s.id + " no esta asignado a la unidad " + e.vehiculo;
        String tip = v(p, "tipdato"), dato = v(p, "dato"), dato2 = v(p, "dato2");
        boolean extras = tip.matches("[1-4]");
        if (!(extras ? EN_CURSO : Set.of(ACEPTADO, EN_PUNTO, EN_PROCESO, ESPERA_CONF)).contains(s.estado))
            return "2|El servicio esta " + textoEstado(s.estado) + ": ya no admite cambios";
        if (extras) {
            Parada x = null;
            for (Parada y : s.paradas) if (String.valueOf(y.id).equals(v(p, "idpuntdest"))) x = y;
            if (x == null) return "1|El punto " + v(p, "idpuntdest") + " no pertenece al servicio " + s.id;
            switch (tip) {
                case "1", "2" -> {
                    if (!dato.isEmpty() && !dato.replace(',', '.').matches("\\d+(\\.\\d*)?|\\.\\d+")) return "1|Monto no valido: " + dato;
                    String m = dato.isEmpty() ? "" : dinero(monto(dato));
                    if (tip.equals("1")) x.peaje = m; else x.estac = m;
                    return tip.equals("1") ? "0|Peaje registrado" : "0|Estacionamiento registrado";
                }
                case "3" -> {
                    if (!dato.isEmpty() && !dato.matches("(?i)yes|si|1")) return "1|Valor no valido: " + dato;
                    x.aire = dato.isEmpty() ? "" : "Yes";
                    return "0|Aire acondicionado registrado";
                }
                default -> {
                    if (!dato.isEmpty() && !dato.matches("\\d+")) return "1|Minutos no validos: " + dato;
                    x.tesp = dato;
                    return "0|Tiempo de espera registrado";
                }
            }
        }
        switch (tip) {
            case "5" -> { s.vale = dato; return "0|Vale registrado"; }
            case "8" -> {                                   // km y tanque de retorno
                if (!dato.matches("\\d+(\\.\\d+)?")) return "1|Kilometraje no valido: " + dato;
                if (!dato2.isEmpty() && !dato2.matches("[0-8]")) return "1|Nivel de tanque no valido (0 a 8): " + dato2;
                s.kmRet = dato; s.tanqRet = dato2;
                Vehiculo vh = vehiculo(e.vehiculo);
                vh.km = dato; if (!dato2.isEmpty()) vh.tanque = dato2;
                return "0|Kilometraje registrado";
            }
            case "12" -> {
                String tipo = v(p, "tipdocum"), serie = v(p, "seriedocum");
                boolean valido = d.documentos.stream().anyMatch(x -> x[0].equalsIgnoreCase(tipo) && x[1].equalsIgnoreCase(serie));
                if (!valido) return "1|Tipo o serie de documento no valido: " + tipo + " " + serie;
                if (dato.isEmpty()) return "1|Debe ingresar el numero de documento";
                s.docTipo = tipo.toUpperCase(Locale.ROOT); s.docSerie = serie.toUpperCase(Locale.ROOT); s.docNum = dato;
                return "0|Documento registrado";
            }
            default -> { return "1|Tipo de dato " + tip + " no valido"; }
        }
    }

    /** Tipos y series de documento, agrupados por tipo. */
    static String tipDocSerie() {
        List<String> tipos = new ArrayList<>(), l = new ArrayList<>();
        for (String[] x : d.documentos) if (!tipos.contains(x[0])) tipos.add(x[0]);
        for (String t : tipos) for (String[] x : d.documentos) if (x[0].equals(t)) l.add(unir(x[0], x[1]));
        return filas(l);
    }

    /** Unidades en cola de un paradero (7 campos por fila). */
    static String movilesParadero(Map<String, String> p) {
        Paradero pa = d.paraderos.get(v(p, "idparadero").toUpperCase(Locale.ROOT));
        if (pa == null) return "";
        List<String> l = new ArrayList<>();
        for (int i = 0; i < pa.cola.size(); i++) {
            EnCola c = pa.cola.get(i);
            Equipo e = equipoDeVehiculo(d, c.vehiculo);
            String lat = c.lat, lng = c.lng;
            if (e != null && !e.gps.getOrDefault("latitud", "").isEmpty()) { lat = e.gps.get("latitud"); lng = e.gps.get("longitud"); }
            if (lat.isEmpty()) { lat = pa.lat; lng = pa.lng; }
            String cond = e != null ? e.conductor : vehiculo(c.vehiculo).conductor;
            l.add(unir(i + 1, c.vehiculo, nombreConductor(cond), c.hora, 0, lat, lng));
        }
        return filas(l);
    }

    /** Busquedas: 1 clientes, 2 zonas, 3 paraderos, 4 usuarios de un cliente. */
    static String queryBusqueda(Map<String, String> p) {
        String q = v(p, "consulta").toLowerCase(Locale.ROOT);
        List<String> l = new ArrayList<>();
        switch (v(p, "comando")) {
            case "1" -> d.clientes.values().stream().filter(c -> c.nombre.toLowerCase(Locale.ROOT).contains(q))
                    .limit(10).forEach(c -> l.add(unir(c.id, c.nombre)));
            case "2" -> d.zonas.values().stream().filter(z -> z.grupo == 0 && z.nombre.toLowerCase(Locale.ROOT).contains(q))
                    .limit(10).forEach(z -> l.add(unir(z.id, z.nombre)));
            case "3" -> d.paraderos.values().stream().limit(30).forEach(x -> l.add(unir(x.codigo, x.nombre, x.cola.size())));
            case "4" -> d.usuarios.values().stream().filter(u -> v(p, "idempresa").isEmpty() || u.cliente.equals(v(p, "idempresa")))
                    .filter(u -> u.nombre.toLowerCase(Locale.ROOT).contains(q)).limit(10).forEach(u -> l.add(unir(u.id, u.nombre)));
            default -> { }
        }
        return filas(l);
    }

    /** Cliente (o usuario) por id, zona por id. */
    static String command(Map<String, String> p) {
        String dato = v(p, "dato");
        switch (v(p, "comando")) {
            case "3" -> {
                if (dato.isEmpty()) return "1|Debe seleccionar un cliente";
                Cliente c = d.clientes.get(dato);
                if (c != null) {
                    Zona z = d.zonas.get(c.zona);
                    return unir(0, c.nombre, c.id, z == null ? "" : z.codigo, z == null ? "" : z.nombre, z == null ? "" : z.id, c.telefono, c.vale);
                }
                Usuario u = d.usuarios.get(dato);
                if (u != null) return unir(0, u.nombre, u.id, "", "", "", u.telefono, "");
                return "1|Cliente " + dato + " no encontrado";
            }
            case "4" -> {
                Zona z = d.zonas.get(dato);
                return z == null ? "1|Zona " + dato + " no encontrada" : unir(0, z.nombre, z.id);
            }
            default -> { return "1|Comando " + v(p, "comando") + " no valido"; }
        }
    }

    /**
     * Servicio de taller. El conductor lo registra el mismo cuando ya va camino al taller:
     * no hay oferta que aceptar ni pasajero que recoger, asi que nace "en proceso" (2) como
     * servicio actual de la unidad (unidad 2). La app muestra la ruta al destino y "Finalizar",
     * y sigue el flujo normal 2 -> 10 -> (operador) 13 -> confirmado.
     */
    static String regServTaller(Map<String, String> p) {
        Equipo e = buscarUnidad(p);
        String err = errorUnidad(e, p);
        if (err != null) return err;
        Cliente c = d.clientes.get(v(p, "idcliente"));
        if (c == null) return "1|Debe ingresar un cliente valido";
        Usuario u = d.usuarios.get(v(p, "idusuario"));
        if (!v(p, "idusuario").isEmpty() && (u == null || !u.cliente.equals(c.id))) return "1|Usuario no valido para el cliente";
        Zona zo = d.zonas.get(v(p, "idzonaorig")), zd = d.zonas.get(v(p, "idzonadest"));
        if (zo == null || zo.grupo != 0) return "1|Zona de origen no valida";
        if (zd == null || zd.grupo != 0) return "1|Zona de destino no valida";
        if (v(p, "numvale").isEmpty()) return "1|Debe ingresar el numero de vale";
        Servicio act = actual(e);
        if (act != null) return "2|Tiene un servicio en proceso (" + act.id + "). Finalice el servicio";
        Servicio s = nuevoServicio(c, u, zo, zd, d.tarifaTaller, v(p, "escredito").equals("1"));
        s.grupo = "TALLER"; s.vale = v(p, "numvale"); s.oblgVale = 1; s.mostDoc = s.credito ? 2 : 1;
        asignar(e, s, EN_PROCESO);
        s.fechaIni = s.fecha; s.horaIni = s.hora;
        return "0|Servicio de taller registrado (" + s.id + ")";
    }

    /** Crea un servicio pendiente con origen en zona (o direccion del cliente) y destino en zona. */
    static Servicio nuevoServicio(Cliente c, Usuario u, Zona zo, Zona zd, double tarifa, boolean credito) {
        Servicio s = new Servicio();
        s.id = d.sigServicio++; s.codSep = String.valueOf(s.id); s.estado = PENDIENTE; s.fecha = fecha(); s.hora = hora();
        s.cliente = c.id; s.usuario = u == null ? "" : u.id; s.tarifa = tarifa; s.credito = credito;
        s.mostDoc = credito ? 2 : 1; s.oblgVale = credito ? 1 : 0;
        Parada o = new Parada(); o.id = d.sigParada++; o.zona = zo.id;
        if (zo.id.equals(c.zona) && !c.direccion.isEmpty()) { o.direccion = c.direccion; o.lat = c.lat; o.lng = c.lng; }
        else o.direccion = zo.nombre + " (zona)";
        Parada x = new Parada(); x.id = d.sigParada++; x.zona = zd.id; x.direccion = zd.nombre + " (zona)";
        s.paradas.add(o); s.paradas.add(x);
        d.servicios.put(s.id, s);
        return s;
    }

    /** Historial del conductor: servicios cerrados, del mas reciente al mas antiguo. */
    static String histServicio(Map<String, String> p) {
        String cond = conductorPedido(p);
        List<String> l = new ArrayList<>();
        for (Servicio s : d.servicios.descendingMap().values())
            if (s.estado == CERRADO && s.conductor.equalsIgnoreCase(cond))
                l.add(unir(s.id, s.codSep, s.fecha, s.hora, nombreUsuario(s), s.paradas.get(0).direccion));
        return filas(l);
    }

    // ================================================================ /operador/ : consola de despacho
    static String operador(String accion, Map<String, String> p) throws IOException {
        if (accion.equals("reiniciar")) {
            try { d = Datos.cargar(archivoDatos); }
            catch (RuntimeException | IOException ex) { return "1|No se pudo recargar: " + ex.getMessage(); }
            return "0|OK";
        }
        if (accion.equals("servicio")) {
            Servicio s = d.servicios.get(num(v(p, "id")));
            if (s == null) return "1|Servicio no existe";
            StringBuilder b = new StringBuilder();
            volcarServicio(b, "", s);
            return b.toString().stripTrailing();
        }
        if (accion.isEmpty() || accion.equals("ayuda"))
            return "Operador: reiniciar | estado?imei= | servicio?id= | mensaje?imei=&texto= | alerta?imei=&codigo= | "
                    + "grupo?imei=&idservicio= | error?imei=&texto= | estunidad?imei=&estado=[&paradero=][&refrescar=1] | "
                    + "nuevoservicio?imei=[&idcliente=&idusuario=&zonadest=&tarifa=&obs=] | asignar?imei=&idservicio= | "
                    + "tarifar?idservicio=[&tarifa=] | anular?idservicio=";
        if (Set.of("tarifar", "anular").contains(accion)) {
            Servicio s = d.servicios.get(num(v(p, "idservicio")));
            if (s == null) return "1|Servicio no existe";
            return accion.equals("tarifar") ? tarifar(s, p) : anular(s);
        }
        Equipo e = d.equipos.get(v(p, "imei"));
        if (e == null) return "1|Equipo no registrado";
        boolean conSocket = sockets.containsKey(e.imei);
        String sinSocket = "1|El equipo " + e.imei + " no tiene socket registrado";
        switch (accion) {
            case "estado" -> { return volcarEquipo(e); }
            case "mensaje", "error" -> {
                String t = v(p, "texto").replace('|', '/');
                if (t.isEmpty()) return "1|Falta texto";
                return push(e.imei, (accion.equals("mensaje") ? "2|" : "999|") + t) ? "0|OK" : sinSocket;
            }
            case "alerta" -> {
                if (!v(p, "codigo").matches("\\d+")) return "1|Codigo de alerta no valido";
                return push(e.imei, "3|" + v(p, "codigo") + "|") ? "0|OK" : sinSocket;
            }
            case "grupo" -> {
                Servicio s = d.servicios.get(num(v(p, "idservicio")));
                if (s == null) return "1|Servicio no existe";
                if (s.estado != PENDIENTE) return "2|El servicio esta " + textoEstado(s.estado) + ", no se puede ofrecer";
                if (!conSocket) return sinSocket;
                s.ofrecidoA.add(e.vehiculo.toUpperCase(Locale.ROOT));
                return push(e.imei, "5|" + s.id + "|") ? "0|OK" : sinSocket;
            }
            case "estunidad" -> {
                int u = (int) num(v(p, "estado"));
                if (u < 1 || u > 11) return "1|Estado de unidad no valido";
                if (u == 1) {
                    Paradero pa = d.paraderos.get(v(p, "paradero").toUpperCase(Locale.ROOT));
                    if (pa == null && paraderoDe(d, e.vehiculo) == null) return "1|Indique un paradero valido (paradero=)";
                    if (pa != null && paraderoDe(d, e.vehiculo) != pa) {
                        salirCola(e.vehiculo);
                        EnCola c = new EnCola(); c.vehiculo = e.vehiculo; c.hora = hora(); pa.cola.add(c);
                    }
                } else salirCola(e.vehiculo);
                e.estUnidad = u;
                boolean ok = push(e.imei, "1|" + u + "|");
                if (ok && v(p, "refrescar").equals("1")) push(e.imei, "3|10|");
                return ok ? "0|OK" : "1|Estado cambiado a " + u + "; el equipo no tiene socket, aviso no enviado";
            }
            case "nuevoservicio" -> {
                Cliente c = v(p, "idcliente").isEmpty() ? d.clientes.values().stream().findFirst().orElse(null) : d.clientes.get(v(p, "idcliente"));
                if (c == null) return "1|Cliente no existe";
                Usuario u = v(p, "idusuario").isEmpty()
                        ? d.usuarios.values().stream().filter(x -> x.cliente.equals(c.id)).findFirst().orElse(null) : d.usuarios.get(v(p, "idusuario"));
                if (u == null && !v(p, "idusuario").isEmpty()) return "1|Usuario no existe";
                Zona zo = d.zonas.get(c.zona);
                if (zo == null || zo.grupo != 0) zo = d.zonas.values().stream().filter(z -> z.grupo == 0).findFirst().orElse(null);
                final Zona zo2 = zo;
                Zona zd = v(p, "zonadest").isEmpty()
                        ? d.zonas.values().stream().filter(z -> z.grupo == 0 && z != zo2).findFirst().orElse(zo) : d.zonas.get(v(p, "zonadest"));
                if (zo == null || zd == null || zd.grupo != 0) return "1|Zona no valida";
                Servicio s = nuevoServicio(c, u, zo, zd, v(p, "tarifa").isEmpty() ? d.tarifaBase : monto(v(p, "tarifa")), false);
                s.obs = v(p, "obs");
                s.ofrecidoA.add(e.vehiculo.toUpperCase(Locale.ROOT));
                return push(e.imei, "3|1|") ? "0|OK|" + s.id
                        : "1|Servicio " + s.id + " creado; el equipo no tiene socket, aviso no enviado|" + s.id;
            }
            case "asignar" -> {
                Servicio s = d.servicios.get(num(v(p, "idservicio")));
                if (s == null) return "1|Servicio no existe";
                if (!EN_CURSO.contains(s.estado) && s.estado != PENDIENTE) return "2|El servicio esta " + textoEstado(s.estado) + ", no se puede asignar";
                Servicio act = actual(e);
                if (act != null && act != s) return "2|La unidad ya tiene el servicio " + act.id;
                Equipo anterior = equipoDeVehiculo(d, s.vehiculo);
                if (anterior != null && anterior != e && anterior.idServicio == s.id) {   // reasignacion
                    anterior.idServicio = 0; anterior.estUnidad = 4;
                    push(anterior.imei, "3|10|");
                }
                asignar(e, s, ACEPTADO);
                return push(e.imei, "3|10|") ? "0|OK" : "1|Servicio " + s.id + " asignado; el equipo no tiene socket, aviso no enviado";
            }
            default -> { return "1|Accion de operador desconocida: " + accion; }
        }
    }

    /** Operador tarifa el servicio terminado: 10 -> 13 y aviso 3|10| para que la app abra ConfServicio. */
    static String tarifar(Servicio s, Map<String, String> p) {
        if (s.estado != ESPERA_CONF) return "2|El servicio esta " + textoEstado(s.estado) + ", no espera confirmacion";
        if (!v(p, "tarifa").isEmpty()) s.tarifa = monto(v(p, "tarifa"));
        s.estado = POR_CONFIRMAR;
        Totales t = totales(s);
        log("OPERADOR tarifa servicio " + s.id + ": subtotal " + dinero(t.subtotal) + " contado " + dinero(t.contado) + " credito " + dinero(t.credito));
        return push(s.imei, "3|10|") ? "0|OK" : "1|Servicio " + s.id + " tarifado; el equipo no tiene socket, aviso no enviado";
    }

    /** Operador anula: en curso -> 4 (la unidad debe leerlo, 3|4|); pendiente -> 14 (3|3| a los ofrecidos). */
    static String anular(Servicio s) {
        if (s.estado == PENDIENTE) {
            s.estado = ANULADO_CERRADO;
            int n = 0;
            for (String veh : s.ofrecidoA) { Equipo e = equipoDeVehiculo(d, veh); if (e != null && push(e.imei, "3|3|")) n++; }
            s.ofrecidoA.clear();
            return "0|Servicio pendiente anulado; avisos enviados: " + n;
        }
        if (!ACTIVOS.contains(s.estado) || s.estado == ANULADO) return "2|El servicio esta " + textoEstado(s.estado) + ", no se puede anular";
        s.estado = ANULADO;
        return push(s.imei, "3|4|") ? "0|OK" : "1|Servicio " + s.id + " anulado; el equipo no tiene socket, aviso no enviado";
    }

    static void kv(StringBuilder b, String k, Object v) { b.append(k).append('=').append(v == null ? "" : v).append('\n'); }

    static String volcarEquipo(Equipo e) {
        StringBuilder b = new StringBuilder();
        Paradero pa = paraderoDe(d, e.vehiculo);
        Vehiculo vh = vehiculo(e.vehiculo);
        kv(b, "imei", e.imei); kv(b, "idequipocel", e.id); kv(b, "numcelular", e.numero); kv(b, "aprovisionado", e.numero.isEmpty() ? 0 : 1);
        kv(b, "conductor", e.conductor); kv(b, "conductor.nombre", nombreConductor(e.conductor));
        kv(b, "vehiculo", e.vehiculo); kv(b, "vehiculo.km", vh.km); kv(b, "vehiculo.tanque", vh.tanque);
        kv(b, "estunidad", e.estUnidad); kv(b, "estunidad.texto", textoUnidad(e.estUnidad));
        kv(b, "paradero", pa == null ? "" : pa.codigo); kv(b, "paradero.posicion", pa == null ? "" : posicionEnCola(pa, e.vehiculo));
        kv(b, "sesion", e.sesion ? "activa" : "cerrada"); kv(b, "socket", sockets.containsKey(e.imei) ? "registrado" : "no");
        kv(b, "esnegrechserv", e.esNegRechServ); kv(b, "esingkilomet", e.esIngKilomet); kv(b, "confacepservauto", e.confAcepServAuto);
        kv(b, "maxtimelectauto", e.maxTimeLectAuto); kv(b, "idalerta", e.idAlerta); kv(b, "seglectgps", e.segLectGPS); kv(b, "numsegenvio", e.numSegEnvio);
        List<Servicio> pend = pendientesDe(e);
        kv(b, "servpend", pend.size()); kv(b, "servpend.ids", pend.stream().map(x -> "" + x.id).collect(Collectors.joining(",")));
        Servicio s = actual(e);
        kv(b, "idservicio", s == null ? "" : s.id);
        if (s != null) volcarServicio(b, "servicio.", s);
        kv(b, "gps.posts", e.numGps);
        for (Map.Entry<String, String> x : e.gps.entrySet()) kv(b, "gps." + x.getKey(), x.getValue());
        return b.toString().stripTrailing();
    }

    static void volcarServicio(StringBuilder b, String pre, Servicio s) {
        Totales t = totales(s);
        kv(b, pre + "id", s.id); kv(b, pre + "codsep", s.codSep); kv(b, pre + "estado", s.estado); kv(b, pre + "estado.texto", textoEstado(s.estado));
        kv(b, pre + "fecha", s.fecha); kv(b, pre + "hora", s.hora); kv(b, pre + "cliente", s.cliente); kv(b, pre + "cliente.nombre", nombreCliente(s));
        kv(b, pre + "usuario", s.usuario); kv(b, pre + "usuario.nombre", nombreUsuario(s));
        kv(b, pre + "vehiculo", s.vehiculo); kv(b, pre + "conductor", s.conductor); kv(b, pre + "imei", s.imei);
        kv(b, pre + "ofrecidoa", String.join(",", s.ofrecidoA)); kv(b, pre + "grupo", s.grupo); kv(b, pre + "observacion", s.obs);
        kv(b, pre + "tarifa", dinero(s.tarifa)); kv(b, pre + "escredito", s.credito ? 1 : 0); kv(b, pre + "adelanto", dinero(s.adelanto));
        kv(b, pre + "vale", s.vale); kv(b, pre + "doc.tipo", s.docTipo); kv(b, pre + "doc.serie", s.docSerie); kv(b, pre + "doc.numero", s.docNum);
        kv(b, pre + "km.ant", s.kmAnt); kv(b, pre + "km.ini", s.kmIni); kv(b, pre + "km.fin", s.kmFin); kv(b, pre + "km.ret", s.kmRet);
        kv(b, pre + "tanq.ant", s.tanqAnt); kv(b, pre + "tanq.ini", s.tanqIni); kv(b, pre + "tanq.fin", s.tanqFin); kv(b, pre + "tanq.ret", s.tanqRet);
        kv(b, pre + "horallegada", s.horaLlegada); kv(b, pre + "fechaini", s.fechaIni); kv(b, pre + "horaini", s.horaIni);
        kv(b, pre + "fechafin", s.fechaFin); kv(b, pre + "horafin", s.horaFin);
        kv(b, pre + "total.peaje", dinero(t.peaje)); kv(b, pre + "total.estac", dinero(t.estac)); kv(b, pre + "total.aire", dinero(t.aire));
        kv(b, pre + "total.tesp", t.tesp); kv(b, pre + "total.espera", dinero(t.espera)); kv(b, pre + "subtotal", dinero(t.subtotal));
        kv(b, pre + "total.contado", dinero(t.contado)); kv(b, pre + "total.credito", dinero(t.credito));
        kv(b, pre + "paradas", s.paradas.size());
        for (int i = 0; i < s.paradas.size(); i++) {
            Parada x = s.paradas.get(i);
            String q = pre + "parada." + i + ".";
            kv(b, q + "id", x.id); kv(b, q + "direccion", x.direccion); kv(b, q + "zona", x.zona); kv(b, q + "lat", x.lat); kv(b, q + "lng", x.lng);
            kv(b, q + "peaje", x.peaje); kv(b, q + "estac", x.estac); kv(b, q + "aire", x.aire); kv(b, q + "tesp", x.tesp);
        }
    }

    // ================================================================ socket de avisos
    static class Conexion {
        final Socket s; final OutputStream o; String imei; long ultima;
        Conexion(Socket s) throws IOException { this.s = s; this.o = s.getOutputStream(); }
    }

    /** Un mensaje por escritura, con una pausa minima entre dos para que la app no los junte. */
    static boolean escribir(Conexion c, String msg) {
        synchronized (c) {
            try {
                long espera = c.ultima + 300 - System.currentTimeMillis();
                if (espera > 0) Thread.sleep(espera);
                c.o.write(msg.getBytes(UTF8));   // la app decodifica el socket con su charset por defecto (UTF-8)
                c.o.flush();
                c.ultima = System.currentTimeMillis();
                return true;
            } catch (IOException | InterruptedException ex) { return false; }
        }
    }

    static boolean push(String imei, String msg) {
        Conexion c;
        synchronized (CANDADO) { c = imei == null ? null : sockets.get(imei); }
        if (c == null) { log("PUSH " + imei + " <- " + msg + "  NO ENVIADO (sin socket)"); return false; }
        boolean ok = escribir(c, msg);
        log("PUSH " + imei + " <- " + msg + (ok ? "" : "  ERROR de escritura"));
        return ok;
    }

    static void atenderSocket(Socket s) {
        Conexion c;
        try { c = new Conexion(s); s.setTcpNoDelay(true); s.setSoTimeout(800); }
        catch (IOException e) { return; }
        log("SOCKET conexion desde " + s.getRemoteSocketAddress());
        StringBuilder buf = new StringBuilder();
        byte[] b = new byte[4096];
        try (s) {
            InputStream in = s.getInputStream();
            while (true) {
                int n;
                try { n = in.read(b); }
                catch (SocketTimeoutException te) { if (buf.length() > 0) procesar(c, buf, true); continue; }
                if (n < 0) break;
                buf.append(new String(b, 0, n, LATIN1));
                procesar(c, buf, false);
            }
        } catch (IOException e) { /* conexion caida */ }
        synchronized (CANDADO) { if (c.imei != null && sockets.get(c.imei) == c) sockets.remove(c.imei); }
        log("SOCKET cerrado " + (c.imei == null ? "(sin registrar)" : c.imei));
    }

    static final Pattern MSJ_M = Pattern.compile("^M\\|1\\|(\\d*)");

    /**
     * Separa los mensajes del cliente (sin terminador, pueden llegar juntos en una lectura):
     * "M|1|IMEI" y "SERVCOM: alive ...\n". Con forzar=false espera mas bytes si el
     * ultimo mensaje parece cortado; tras 800 ms sin datos se procesa lo que haya.
     */
    static void procesar(Conexion c, StringBuilder buf, boolean forzar) {
        while (buf.length() > 0) {
            int i = 0;
            while (i < buf.length() && Character.isWhitespace(buf.charAt(i))) i++;
            buf.delete(0, i);
            if (buf.length() == 0) return;
            String t = buf.toString();
            if (t.startsWith("SERVCOM:")) {
                int nl = t.indexOf('\n');
                if (nl < 0 && !forzar) return;
                int fin = nl < 0 ? t.length() : nl + 1;
                log("SOCKET keep-alive " + (c.imei == null ? "(sin registrar)" : c.imei) + ": " + t.substring(0, fin).trim());
                buf.delete(0, fin);
                continue;
            }
            Matcher m = MSJ_M.matcher(t);
            if (m.find()) {
                if (!forzar && m.end() == t.length() && m.group(1).length() < 15) return;
                buf.delete(0, m.end());
                mensajeM(c, m.group(1));
                continue;
            }
            if (!forzar && ("SERVCOM:".startsWith(t) || "M|1|".startsWith(t))) return;   // prefijo incompleto
            int sig = t.length();
            for (String marca : new String[]{"M|", "SERVCOM:"}) { int k = t.indexOf(marca, 1); if (k > 0) sig = Math.min(sig, k); }
            log("SOCKET mensaje desconocido de " + (c.imei == null ? "(sin registrar)" : c.imei) + ": " + resumen(t.substring(0, sig).trim()));
            buf.delete(0, sig);
        }
    }

    static void mensajeM(Conexion c, String dato) {
        String r, motivo;
        synchronized (CANDADO) {
            Equipo e = d.equipos.get(dato);
            if (e == null) { r = "0|1"; motivo = "rechazado (equipo desconocido)"; }
            else if (e.numero.isEmpty()) { r = "0|2"; motivo = "rechazado (no aprovisionado)"; }
            else {
                if (c.imei != null && !c.imei.equals(dato) && sockets.get(c.imei) == c) sockets.remove(c.imei);
                sockets.put(dato, c); c.imei = dato; r = "0|0"; motivo = "registrado";
            }
        }
        log("SOCKET M|1|" + dato + " " + motivo);
        boolean ok = escribir(c, r);
        log("PUSH " + dato + " <- " + r + (ok ? "" : "  ERROR de escritura"));
    }
}
