/*
 * Starts a local KnowledgeGateway once for the class, using the repositories in
 * stubs/gateway/sample-repos.json with a token and an ak/sk pair, and stops it after. Both
 * knowledge tools are run against it. The tests cover token search, ak/sk signing, the client
 * closing its connection, and null results for input that can't be served.
 */
package com.taldenex.devspore.tools.jetbrains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldenex.devspore.tools.client.knowledgerepo.KnowledgeRepoClient;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeDescription;
import com.taldenex.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrRequest;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrRequestBody;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrResponse;
import com.taldenex.devspore.tools.client.knowledgerepo.model.QueryRes;

import gateway.KnowledgeGateway;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KnowledgeToolsTest {
    private static final String TOKEN = "test-token";
    private static final String AK = "test-ak";
    private static final String SK = "test-sk";

    private static KnowledgeGateway gateway;
    private static String baseUrl;

    @BeforeAll
    static void startGateway() throws Exception {
        // The gateway is given port 0, and the port it really listens on is read back with
        // getPort.
        gateway = new KnowledgeGateway(0, Path.of("stubs/gateway/sample-repos.json"), TOKEN, AK, SK);
        baseUrl = "http://127.0.0.1:" + gateway.getPort();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    @BeforeEach
    void clearCaches() {
        // Both caches are static and outlive a test, so the repositories one test's init lists
        // would otherwise show in the next test.
        KnowledgeSearchTool.KNOWLEDGE_REPO_CACHE.clear();
        KnowledgeRepoSearchTool.KNOWLEDGE_REPO_CACHE.clear();
    }

    /**
     * Lists every repository with an empty body, using token auth against the local gateway.
     */
    private static ListKrRequest listRequest() {
        ListKrRequest request = new ListKrRequest();
        request.setBaseUrl(baseUrl);
        request.setAuthToken(TOKEN);
        request.setBody(new ListKrRequestBody());
        return request;
    }

    /**
     * Copies the varargs ids into a mutable ArrayList for the request.
     */
    private static KnowledgeSearchTool.KnowledgeSearchRequest searchRequest(String query, int topK, String... ids) {
        return new KnowledgeSearchTool.KnowledgeSearchRequest(baseUrl, TOKEN, query, new ArrayList<>(List.of(ids)), topK);
    }

    private static List<String> documents(KnowledgeSearchResponse response) {
        return response.getQueryRes().stream().map(QueryRes::getOrgData).collect(Collectors.toList());
    }

    private static List<String> ids(List<KnowledgeDescription> descriptions) {
        // Sorted, so the assertions don't depend on the order the gateway lists repositories.
        return descriptions.stream().map(KnowledgeDescription::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void knowledgeSearchToolListsAndSearchesWithAToken() {
        KnowledgeSearchTool tool = new KnowledgeSearchTool();
        tool.init(listRequest());
        assertEquals(List.of("kr-java", "kr-ops", "kr-zh"), ids(tool.description()));

        // With topK 5, kr-ops gives two documents, and each hit carries its repository id.
        KnowledgeSearchResponse response = tool.search(searchRequest("restart the service", 5, "kr-ops"));
        assertEquals(List.of("Restart the service with systemctl restart", "Check the logs for errors after a restart"),
                documents(response));
        assertEquals("kr-ops", response.getQueryRes().get(0).getKnowledgeRepoId());
        // With topK 0, the search still returns the top hit rather than nothing.
        assertEquals(List.of("Restart the service with systemctl restart"),
                documents(tool.search(searchRequest("restart the service", 0, "kr-ops"))));
        // A Chinese query and document check that UTF-8 text makes the round trip unchanged.
        assertEquals(List.of("你好，欢迎使用知识库"), documents(tool.search(searchRequest("你好", 5, "kr-zh"))));
    }

    @Test
    void knowledgeRepoSearchToolSignsWithAkSk() {
        KnowledgeRepoSearchTool tool = new KnowledgeRepoSearchTool();
        tool.init(KnowledgeRepoClient::listKr, KnowledgeRepoClient::queryKnowledge, listRequest());
        assertEquals(List.of("kr-java", "kr-ops", "kr-zh"), ids(tool.description()));

        KnowledgeSearchTool.KnowledgeSearchRequest signed = searchRequest("records", 5, "kr-java");
        // With the token cleared, the request is authorized by ak, sk and a security token
        // instead.
        signed.setAuthToken(null);
        signed.setAk(AK);
        signed.setSk(SK);
        signed.setSecurityToken("session-token");
        assertEquals(List.of("Prefer records for plain data carriers"), documents(tool.search(signed)));

        KnowledgeSearchTool.KnowledgeSearchRequest wrongSk = searchRequest("records", 5, "kr-java");
        wrongSk.setAuthToken(null);
        wrongSk.setAk(AK);
        wrongSk.setSk("wrong");
        // A wrong sk gives a null result rather than an exception.
        assertNull(tool.search(wrongSk));
    }

    @Test
    void theClientClosesItsConnectionAfterEachCall() throws Exception {
        // A plain socket on a free loopback port, with a backlog of 1, plays the server, so the
        // test can see when the client closes its connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ListKrRequest request = listRequest();
            request.setBaseUrl("http://127.0.0.1:" + server.getLocalPort());
            // listKr blocks until the server replies, so it runs on another thread while this one
            // answers.
            CompletableFuture<ListKrResponse> reply = CompletableFuture.supplyAsync(() -> KnowledgeRepoClient.listKr(request));
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Reads header lines up to the blank line that ends them.
                while (!in.readLine().isEmpty()) {
                    // the request's headers
                }
                // The smallest valid reply: status 200 and a two-byte body {}.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
                assertNotNull(reply.get(5, TimeUnit.SECONDS));
                // The rest is the request's body, then the end of the stream once the client has
                // closed; a connection left open makes the read time out instead.
                socket.setSoTimeout(5000);
                while (in.read() != -1) {
                    // the request's body
                }
            }
        }
    }

    @Test
    void anEmptyQueryOrUnknownIdsGiveNull() {
        KnowledgeSearchTool tool = new KnowledgeSearchTool();
        tool.init(listRequest());
        // A blank query and an unknown repository id each give null.
        assertNull(tool.search(searchRequest(" ", 5, "kr-ops")));
        assertNull(tool.search(searchRequest("restart", 5, "kr-unknown")));
    }
}
