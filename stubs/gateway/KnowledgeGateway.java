// Stand-in for the knowledge repository gateway, which can't be had here: a small loopback HTTP
// server on the JDK's com.sun.net.httpserver that serves the two endpoints KnowledgeRepoClient
// posts to, from a JSON data file of repos. Requests pass with its auth token, or signed by
// AKSKSigner with its ak/sk; anything else gets 401.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taldenex.devspore.tools.client.knowledgerepo.model.Credentials;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrRequestBody;
import com.taldenex.devspore.tools.client.knowledgerepo.model.QueryKnowledgeBody;
import com.taldenex.devspore.tools.client.knowledgerepo.model.QueryRes;
import com.taldenex.sdk.core.auth.AKSKSigner;
import com.taldenex.sdk.core.http.HttpMethod;
import com.taldenex.sdk.core.http.HttpRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class KnowledgeGateway {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final List<Repo> repos;
    private final String authToken;
    private final Credentials credentials = new Credentials();

    public record Repo(String id, String name, String description, List<String> documents) {
    }

    public KnowledgeGateway(int port, Path dataFile, String authToken, String ak, String sk) throws IOException {
        this.repos = Arrays.asList(OBJECT_MAPPER.readValue(dataFile.toFile(), Repo[].class));
        this.authToken = authToken;
        credentials.setAk(ak);
        credentials.setSk(sk);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ragGateway/ipdragKbs/kr/list", exchange -> handle(exchange, this::listKr));
        server.createContext("/api/v1/knowledges", exchange -> handle(exchange, this::queryKnowledge));
        server.start();
    }

    /**
     * Arguments: port, data file, auth token, ak, sk.
     */
    public static void main(String[] args) throws IOException {
        KnowledgeGateway gateway = new KnowledgeGateway(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3], args[4]);
        System.out.println("Knowledge gateway listening on http://127.0.0.1:" + gateway.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        Object answer(byte[] body) throws IOException;
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod()) || !authorized(exchange, body)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] reply = OBJECT_MAPPER.writeValueAsBytes(endpoint.answer(body));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /**
     * The auth token, or a signature that matches the one this gateway makes of what it received.
     */
    private boolean authorized(HttpExchange exchange, byte[] body) {
        Headers headers = exchange.getRequestHeaders();
        if (headers.containsKey("X-Auth-Token")) {
            return authToken.equals(headers.getFirst("X-Auth-Token"));
        }
        String timestamp = headers.getFirst(AKSKSigner.TIMESTAMP_HEADER);
        String authorization = headers.getFirst(AKSKSigner.AUTHORIZATION_HEADER);
        if (timestamp == null || authorization == null) {
            return false;
        }
        HttpRequest.HttpRequestBuilder builder = HttpRequest.newBuilder()
                .withEndpoint(exchange.getRequestURI().getPath())
                .withMethod(HttpMethod.POST)
                .withBodyAsString(new String(body, StandardCharsets.UTF_8))
                .addHeader(AKSKSigner.TIMESTAMP_HEADER, timestamp);
        if (headers.containsKey("X-Security-Token")) {
            builder.addHeader("X-Security-Token", headers.getFirst("X-Security-Token"));
        }
        try {
            return authorization.equals(AKSKSigner.sign(builder.build(), credentials).get(AKSKSigner.AUTHORIZATION_HEADER));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The repos whose name contains the body's name, one page of them in PageKnowledgeInfo's names.
     */
    private Object listKr(byte[] body) throws IOException {
        ListKrRequestBody request = OBJECT_MAPPER.readValue(body, ListKrRequestBody.class);
        List<Repo> found = repos.stream()
                .filter(repo -> request.getName() == null || repo.name().contains(request.getName()))
                .collect(Collectors.toList());
        int pageNum = Math.max(1, request.getPageNum());
        int pageSize = request.getPageSize() > 0 ? request.getPageSize() : Math.max(1, found.size());
        List<Map<String, String>> list = new ArrayList<>();
        for (Repo repo : found.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize).toList()) {
            Map<String, String> entry = new HashMap<>();
            entry.put("paasAssetId", repo.id());
            entry.put("name", repo.name());
            entry.put("description", repo.description());
            list.add(entry);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNum", pageNum);
        page.put("pageSize", pageSize);
        page.put("size", list.size());
        page.put("pages", (found.size() + pageSize - 1) / pageSize);
        page.put("total", found.size());
        page.put("list", list);
        return Map.of("data", page);
    }

    /**
     * Scores each document of the asked repos by the share of the query's words it contains and
     * answers the top_k with a score above 0, best first.
     */
    private Object queryKnowledge(byte[] body) throws IOException {
        QueryKnowledgeBody request = OBJECT_MAPPER.readValue(body, QueryKnowledgeBody.class);
        JsonNode data = OBJECT_MAPPER.readTree(request.getData());
        List<String> words = Arrays.stream(data.path("text").asText().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(word -> !word.isEmpty())
                .distinct()
                .toList();
        List<QueryRes> results = new ArrayList<>();
        for (Repo repo : repos) {
            if (repo.id() == null || !request.getKnowledgeRepoIds().contains(repo.id())) {
                continue;
            }
            for (String document : repo.documents()) {
                String text = document.toLowerCase(Locale.ROOT);
                double score = words.isEmpty() ? 0 : (double) words.stream().filter(text::contains).count() / words.size();
                if (score > 0) {
                    QueryRes res = new QueryRes();
                    res.setSimilarity(String.valueOf(score));
                    res.setOrgData(document);
                    res.setKnowledgeRepoId(repo.id());
                    res.setDataHashId(Integer.toHexString(document.hashCode()));
                    results.add(res);
                }
            }
        }
        results.sort(Comparator.comparingDouble((QueryRes res) -> Double.parseDouble(res.getSimilarity())).reversed());
        KnowledgeSearchResponse response = new KnowledgeSearchResponse();
        response.setQueryRes(results.subList(0, Math.min(request.getTopK(), results.size())));
        response.setCount(response.getQueryRes().size());
        response.setResultType(request.getResultType());
        return response;
    }
}
