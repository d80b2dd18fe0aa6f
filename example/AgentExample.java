/*
 * Runs one tool from the command line the way an agent would call it. The first argument picks the
 * tool, and the second becomes an absolute, normalized project root. The third argument is JSON
 * that Jackson turns into that tool's request type. Grep, bash_output and kill_shell print the
 * string the tool returns. Skill prints the tool's description and then the named skill's text.
 * The two knowledge tools must get init with a list request before search is called, and they
 * print their description and results as JSON.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.project.Project;
import com.taldenex.devspore.tools.client.knowledgerepo.KnowledgeRepoClient;
import com.taldenex.devspore.tools.client.knowledgerepo.model.ListKrRequest;
import com.taldenex.devspore.tools.jetbrains.BashOutputTool;
import com.taldenex.devspore.tools.jetbrains.GrepTool;
import com.taldenex.devspore.tools.jetbrains.KillShellTool;
import com.taldenex.devspore.tools.jetbrains.KnowledgeRepoSearchTool;
import com.taldenex.devspore.tools.jetbrains.KnowledgeSearchTool;
import com.taldenex.devspore.tools.jetbrains.SkillTool;

import java.nio.file.Path;

/**
 * Plays the agent's part: calls one tool with its JSON arguments, as an agent sends them, on a
 * project folder, and prints what the tool returns.
 * Arguments: tool project-dir json [search-json]. The knowledge tools take a ListKrRequest for
 * init, then a KnowledgeSearchRequest.
 */
public class AgentExample {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        // Normalizing removes "." and ".." segments, so a root given as "work/../proj" becomes the
        // absolute path of "proj".
        Project project = new Project(Path.of(args[1]).toAbsolutePath().normalize().toString());
        switch (args[0]) {
            case "grep" -> System.out.println(new GrepTool().grep(MAPPER.readValue(args[2], GrepTool.GrepRequest.class), project));
            case "bash_output" -> System.out.println(new BashOutputTool().bashOutput(
                    MAPPER.readValue(args[2], BashOutputTool.BashOutputRequest.class), project));
            case "kill_shell" -> System.out.println(new KillShellTool().killShell(
                    MAPPER.readValue(args[2], KillShellTool.KillShellRequest.class), project));
            case "skill" -> {
                SkillTool tool = new SkillTool(project);
                System.out.println(tool.description());
                // Only the "skill" property is read; if it is missing, Jackson's path gives a
                // missing node, whose text is empty rather than null.
                System.out.println(tool.skill(MAPPER.readTree(args[2]).path("skill").asText()));
            }
            case "knowledge_search" -> {
                KnowledgeSearchTool tool = new KnowledgeSearchTool();
                // init must come first, because search uses the repositories that init lists.
                tool.init(MAPPER.readValue(args[2], ListKrRequest.class));
                System.out.println(MAPPER.writeValueAsString(tool.description()));
                // Both knowledge tools need a fourth argument; without it, args[3] throws before
                // anything is searched.
                System.out.println(MAPPER.writeValueAsString(tool.search(
                        MAPPER.readValue(args[3], KnowledgeSearchTool.KnowledgeSearchRequest.class))));
            }
            case "knowledge_repo_search" -> {
                KnowledgeRepoSearchTool tool = new KnowledgeRepoSearchTool();
                // The list and query steps are passed in as functions, here the client's own
                // methods.
                tool.init(KnowledgeRepoClient::listKr, KnowledgeRepoClient::queryKnowledge,
                        MAPPER.readValue(args[2], ListKrRequest.class));
                System.out.println(MAPPER.writeValueAsString(tool.description()));
                System.out.println(MAPPER.writeValueAsString(tool.search(
                        MAPPER.readValue(args[3], KnowledgeSearchTool.KnowledgeSearchRequest.class))));
            }
            default -> System.out.println("Unknown tool: " + args[0]);
        }
    }
}
