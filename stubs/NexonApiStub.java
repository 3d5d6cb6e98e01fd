// Stand-in for the NEXON Open API, a game's server that is not rebuilt here: serves
// GET /maplestory/v1/<endpoint> on localhost over HTTPS with the real API's key check, missing
// parameter and per-second limit errors, answers built from the query, for tests and the start.
import com.sun.net.httpserver.*;
import java.io.File;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import org.json.JSONObject;

public class NexonApiStub {
    /** The TLS key for localhost is made once with keytool; the test JVM trusts this file. */
    public static HttpsServer start(String apiKey,int perSecond)throws Exception{
        File store=new File("target/stub.p12");char[] pass="changeit".toCharArray();
        if(!store.isFile()&&new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair","-keyalg","RSA","-dname","CN=localhost","-ext","san=dns:localhost","-keystore",store.getPath(),"-storepass","changeit").inheritIO().start().waitFor()!=0)throw new IllegalStateException("keytool failed");
        KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());kmf.init(KeyStore.getInstance(store,pass),pass);
        SSLContext tls=SSLContext.getInstance("TLS");tls.init(kmf.getKeyManagers(),null,null);
        HttpsServer server=HttpsServer.create(new InetSocketAddress("localhost",0),0);server.setHttpsConfigurator(new HttpsConfigurator(tls));
        long[] second={0,0};
        server.createContext("/maplestory/v1/",x->{
            String endpoint=x.getRequestURI().getPath().substring(15),raw=x.getRequestURI().getRawQuery(),missing=endpoint.equals("id")?"character_name":"ocid";
            Map<String,String> query=new HashMap<String,String>();
            if(raw!=null)for(String pair:raw.split("&")){String[] kv=pair.split("=",2);query.put(URLDecoder.decode(kv[0],"UTF-8"),kv.length>1?URLDecoder.decode(kv[1],"UTF-8"):"");}
            long now=System.currentTimeMillis()/1000;long count;synchronized(second){if(second[0]!=now){second[0]=now;second[1]=0;}count=++second[1];}
            // Any name gets an ocid made from its bytes, and other endpoints echo the query back,
            // while the real API answers with actual game data.
            int code=400;String body;
            if(!apiKey.equals(x.getRequestHeaders().getFirst("x-nxopen-api-key")))body=error("OPENAPI00005","Please input valid parameter");
            else if(!query.containsKey(missing))body=error("OPENAPI00004","Please input valid "+missing);
            else if(count>perSecond){code=429;body=error("OPENAPI00007","Too Many Requests");}
            else{code=200;if(endpoint.equals("id"))body="{\"ocid\":\""+UUID.nameUUIDFromBytes(query.get(missing).getBytes(StandardCharsets.UTF_8)).toString().replace("-","")+"\"}";else{query.put("endpoint",endpoint);body=new JSONObject(query).toString();}}
            byte[] bytes=body.getBytes(StandardCharsets.UTF_8);x.sendResponseHeaders(code,bytes.length);
            try(OutputStream out=x.getResponseBody()){out.write(bytes);}
        });
        server.start();return server;
    }
    static String error(String name,String message){return "{\"error\":{\"name\":\""+name+"\",\"message\":\""+message+"\"}}";}
}
