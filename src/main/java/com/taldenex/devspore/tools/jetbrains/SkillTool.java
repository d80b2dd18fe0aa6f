/*
 * Loads project skills from SKILL.md files under .claude/skills in the project base folder and
 * serves them to a model-facing tool. The constructor scans that folder, parses each file's
 * frontmatter into a Skill and replaces the static SKILL_CACHE, which is keyed by skill name.
 * description renders every cached skill into the tool text. skill looks up a name and returns the
 * body wrapped in a running message, or an error string. The cache is static, so the latest
 * instance whose scan finds any SKILL.md file decides what every instance sees.
 */
package com.taldenex.devspore.tools.jetbrains;

import com.taldenex.devspore.tools.core.ValidationResult;
import com.taldenex.devspore.tools.util.PathUtils;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SkillTool {
    /**
     * Holds a single %s, which description fills with the rendered skill list, or with an empty
     * string when no skills are cached.
     */
    public static final String DEFAULT_DESCRIPTION = "Execute a skill within the main conversation\n" +
            "\n" +
            "<skills_instructions>\n" +
            "When users ask you to perform tasks, check if any of the available skills below can help complete the task more effectively. Skills provide specialized capabilities and domain knowledge.\n" +
            "\n" +
            "How to use skills:\n" +
            "- Invoke skills using this tool with the skill name only (no arguments)\n" +
            "- When you invoke a skill, you will see <command-message>The \"{name}\" skill is loading</command-message>\n" +
            "- The skill's prompt will expand and provide detailed instructions on how to complete the task\n" +
            "- Examples:\n" +
            "  - `skill: \"pdf\"` - invoke the pdf skill\n" +
            "  - `skill: \"xlsx\"` - invoke the xlsx skill\n" +
            "  - `skill: \"ms-office-suite:pdf\"` - invoke using fully qualified name\n" +
            "\n" +
            "Important:\n" +
            "- Only use skills listed in <available_skills> below\n" +
            "- Do not invoke a skill that is already running\n" +
            "- Do not use this tool for built-in CLI commands (like /help, /clear, etc.)\n" +
            "</skills_instructions>\n" +
            "\n" +
            "<available_skills>\n" +
            "%s\n" +
            "</available_skills>\n";

    /**
     * Filled with name, description, type and location, so a project skill shows its description
     * followed by (project), with managed as its location.
     */
    public static final String SKILL_DESCRIPTION_TEMPLATE = "<skill>\n" +
            "<name>\n" +
            "%s\n" +
            "</name>\n" +
            "<description>\n" +
            "%s (%s)\n" +
            "</description>\n" +
            "<location>\n" +
            "%s\n" +
            "</location>\n" +
            "</skill>";

    /**
     * The placeholders are the name twice, the folder that holds the skill's SKILL.md, and the
     * body after the frontmatter.
     */
    public static final String SKILL_RESULT_TEMPLATE = "<command-message>The \"%s\" skill is running</command-message>\n" +
            "<command-name>%s</command-name> Base directory for this skill: %s\n" +
            "\n" +
            "%s";

    /**
     * Keyed by the frontmatter name, not by the folder name.
     */
    public static final Map<String, Skill> SKILL_CACHE = new ConcurrentHashMap<>();

    public SkillTool(Project project) {
        initializeSkills(project);
    }

    /**
     * A null project, or a scan that finds no SKILL.md file, returns before the cache is cleared,
     * so entries from an earlier instance stay. Files that fail to parse are dropped, and if none
     * parse, the cache ends up empty.
     */
    private void initializeSkills(Project project) {
        if (project == null) {
            log.warn("Project is null, cannot initialize skills");
            return;
        }
        List<Path> skillPaths = getSkillMDPaths(project);
        if (skillPaths.isEmpty()) {
            log.info("No skill files found");
            return;
        }
        // Of two skills with the same name, the first one found is kept.
        Map<String, Skill> newSkills = skillPaths.stream()
                .map(this::convertSkill)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Skill::getName, skill -> skill, (first, second) -> first));
        SKILL_CACHE.clear();
        SKILL_CACHE.putAll(newSkills);
    }

    /**
     * Skills appear in the map's iteration order, which is not sorted.
     */
    public String description() {
        if (SKILL_CACHE.isEmpty()) {
            return String.format(DEFAULT_DESCRIPTION, "");
        }
        List<String> skillDescriptions = SKILL_CACHE.values().stream()
                .map(skill -> String.format(SKILL_DESCRIPTION_TEMPLATE, skill.getName(), skill.getDescription(),
                        skill.getType(), skill.getLocation()))
                .collect(Collectors.toList());
        return String.format(DEFAULT_DESCRIPTION, String.join("\n", skillDescriptions));
    }

    /**
     * 查找项目目录下所有SKILL.md文件
     */
    private List<Path> getSkillMDPaths(Project project) {
        List<Path> skillPaths = new ArrayList<>();

        if (project == null || project.getBasePath() == null) {
            log.warn("Invalid project or base path");
            return Collections.emptyList();
        }

        // Walks every level below .claude/skills, so both .claude/skills/pdf/SKILL.md and deeper
        // files are found, and the name check ignores case, so skill.md counts as well.
        Path skillDir = Path.of(project.getBasePath()).resolve(".claude").resolve("skills");
        if (!Files.exists(skillDir) || !Files.isDirectory(skillDir)) {
            log.warn("Skill directory does not exist or is not a directory");
            return Collections.emptyList();
        }

        try {
            Files.walk(skillDir)
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase("SKILL.md"))
                    .forEach(skillPaths::add);
        } catch (IOException e) {
            log.error("Error finding skill files", e);
        }

        return skillPaths;
    }

    /**
     * An empty name, an unknown name or any Exception each yield a message string rather than
     * null.
     */
    public String skill(String skillName) {
        try {
            ValidationResult validationResult = validateInput(skillName);
            if (!validationResult.isValid()) {
                return "Validation failed: " + validationResult.getMessage();
            }
            Skill skill = call(skillName);
            if (skill == null) {
                return "Skill not found: " + skillName;
            }
            return generateResultMessage(skill);
        } catch (Exception e) {
            log.error("Error executing skill", e);
            return "Error executing skill: " + e.getMessage();
        }
    }

    public static ValidationResult validateInput(String skillName) {
        if (skillName == null || skillName.trim().isEmpty()) {
            return ValidationResult.failure("Skill name cannot be empty", 1);
        }
        return ValidationResult.success();
    }

    public static Skill call(String skillName) {
       // A plain map lookup: null when the name is not cached, and "PDF" does not find a skill
       // named "pdf".
       return SKILL_CACHE.get(skillName);
    }

    /**
     * 根据skill生成返回消息
     */
    public static String generateResultMessage(Skill skill) {
        // Example: a skill loaded from /p/.claude/skills/pdf/SKILL.md reports
        // /p/.claude/skills/pdf as its base directory.
        return String.format(SKILL_RESULT_TEMPLATE, skill.getName(),
                skill.getName(), Path.of(skill.getPath()).getParent(), skill.getContent());
    }

    /**
     * 从skill文件路径加载Skill信息
     */
    public Skill convertSkill(Path path) {
        try {
            String skillMdContent = Files.readString(path);
            // Line endings become LF first, so the body kept as content has LF endings whatever
            // the file used.
            skillMdContent = PathUtils.normalizeLineEndings(skillMdContent, "LF");

           // 使用多行模式匹配YAML frontmatter
            Pattern pattern = Pattern.compile("^---\\s*$(.*?)^---\\s*$(.*)", Pattern.DOTALL | Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(skillMdContent);

            if (!matcher.find()) {
                return null;
            }

            String metadata = matcher.group(1);
            Map<String, String> skillMetadata = parseMetadata(metadata);

            // Both keys must be present, but their values may be empty, so a line of name: with
            // nothing after it still passes.
            if (!skillMetadata.containsKey("name") || !skillMetadata.containsKey("description")) {
                log.error("Invalid skill metadata in file: {}", path);
                return null;
            }

            // Blank lines and spaces after the closing --- are stripped so the body starts at its
            // first text.
            String content = matcher.group(2).replaceFirst("^\\s*", "");
            // The absolute path lets generateResultMessage find the skill's folder.
            return Skill.projectSkill(skillMetadata.get("name"), skillMetadata.get("description"), content, path.toAbsolutePath().toString());
        } catch (IOException e) {
            log.error("Error loading skill file: {}", path, e);
            return null;
        }
    }

    /**
     * 解析YAML元数据
     */
    private static Map<String, String> parseMetadata(String metadataBlock) {
        // A flat key: value reader rather than full YAML. Each line splits at its first colon, so
        // description: use for: PDFs gives the value use for: PDFs. Lines with no colon or a
        // leading colon are skipped, quotes are kept as written, and a repeated key keeps its last
        // value.
        Map<String, String> metadata = new ConcurrentHashMap<>();

        if (metadataBlock == null || metadataBlock.trim().isEmpty()) {
            return metadata;
        }

        String[] lines = metadataBlock.split("\\r?\\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            int colonIndex = line.indexOf(':');
            if (colonIndex > 0) {
                String key = line.substring(0, colonIndex).trim();
                String value = line.substring(colonIndex + 1).trim();
                metadata.put(key, value);
            }
        }

        return metadata;
    }

    /**
     * Immutable, and built only through the two factories, which set type and location.
     */
    @Getter
    public static class Skill {
        private final String name;
        private final String description;
        private final String content;
        private final String path;
        private final String type;
        private final String location;

        private Skill(String name, String description, String content, String path, String type, String location) {
            this.name = name;
            this.description = description;
            this.content = content;
            this.path = path;
            this.type = type;
            this.location = location;
        }

        /**
         * User skills carry user as both type and location.
         */
        public static Skill userSkill(String name, String description, String content, String path) {
            return new Skill(name, description, content, path, "user", "user");
        }

        /**
         * Project skills get type project and location managed, which is what the description text
         * shows.
         */
        public static Skill projectSkill(String name, String description, String content, String path) {
            return new Skill(name, description, content, path, "project", "managed");
        }

    }
}
