/*
 * Builds a .claude/skills folder in a temp project with three skills. "pdf" uses LF, "review" sits
 * two folders down and uses CRLF, and "plain" has no frontmatter. The tests check the listing that
 * description builds, the text that skill returns, duplicate names, and refused names.
 */
package com.taldenex.devspore.tools.jetbrains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkillToolTest {
    @TempDir
    Path dir;

    private SkillTool tool;

    @BeforeEach
    void setUp() throws Exception {
        Path skills = dir.resolve(".claude/skills");
        Files.createDirectories(skills.resolve("pdf"));
        // Nested two levels down, so finding it shows that skills below the first level are found.
        Files.createDirectories(skills.resolve("group/review"));
        Files.createDirectories(skills.resolve("plain"));
        Files.writeString(skills.resolve("pdf/SKILL.md"),
                "---\nname: pdf\ndescription: Fill PDF forms\n---\n\nUse pdftk.\n");
        Files.writeString(skills.resolve("group/review/SKILL.md"),
                "---\r\nname: review\r\ndescription: Review code: style\r\n---\r\n\r\nRead the diff.\r\nComment.\r\n");
        // With no frontmatter, this skill must be missing from the description.
        Files.writeString(skills.resolve("plain/SKILL.md"), "# no frontmatter\n");
        tool = new SkillTool(new Project(dir.toString()));
    }

    @Test
    void describesTheProjectSkillsAndRunsOne() {
        String description = tool.description();
        // Each entry ends its description with "(project)" and gives "managed" as its location.
        assertTrue(description.contains("<name>\npdf\n</name>\n<description>\nFill PDF forms (project)\n</description>\n"
                + "<location>\nmanaged\n</location>"));
        assertTrue(description.contains("<name>\nreview\n</name>\n<description>\nReview code: style (project)\n"));
        assertFalse(description.contains("no frontmatter"));

        Path folder = dir.resolve(".claude/skills/group/review").toAbsolutePath();
        // The output gives a running message, the name, and the skill folder's absolute path.
        // After a blank line comes the body, with the frontmatter and the blank line after it
        // removed.
        assertEquals("<command-message>The \"review\" skill is running</command-message>\n"
                + "<command-name>review</command-name> Base directory for this skill: " + folder + "\n\n"
                + "Read the diff.\nComment.\n", tool.skill("review"));
    }

    @Test
    void twoSkillsWithOneNameStillLoad() throws Exception {
        Path again = dir.resolve(".claude/skills/other/pdf");
        Files.createDirectories(again);
        // A second skill named "pdf" in another folder must not stop the skills from loading.
        Files.writeString(again.resolve("SKILL.md"), "---\nname: pdf\ndescription: Fill PDF forms\n---\n\nUse qpdf.\n");
        assertTrue(new SkillTool(new Project(dir.toString())).skill("pdf").contains("The \"pdf\" skill is running"));
    }

    @Test
    void anEmptyOrUnknownNameIsRefused() {
        // A name of only spaces counts as empty.
        assertEquals("Validation failed: Skill name cannot be empty", tool.skill(" "));
        assertEquals("Skill not found: xlsx", tool.skill("xlsx"));
    }
}
