/*
 * Serves a users table over HTTP for the tests. A GET looks a row up by id through JdbcTemplate. A
 * POST inserts the posted id and name after checking only that the Authorization header begins
 * with the Bearer prefix.
 */
package ai.dralavik.example;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * 範例受測服務：users 資料表、{@code GET /users/{id}}，以及需要 Bearer token 的 {@code POST /users}。
 */
@SpringBootApplication
@RestController
public class App {

    private final JdbcTemplate jdbc;

    public App(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @GetMapping("/users/{id}")
    public ResponseEntity<Map<String, Object>> getUser(@PathVariable long id) {
        // The query yields zero or one map keyed by column name; an empty list becomes 404,
        // otherwise the first map is the body.
        List<Map<String, Object>> users = jdbc.queryForList("SELECT id, name FROM users WHERE id = ?", id);
        return users.isEmpty() ? ResponseEntity.notFound().build() : ResponseEntity.ok(users.get(0));
    }

    @PostMapping("/users")
    public ResponseEntity<Map<String, Object>> createUser(
            @RequestHeader(name = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> user) {
        // Only the prefix is checked, so any value such as "Bearer t1" passes. A missing header or
        // another scheme gets 401 before anything is written.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return ResponseEntity.status(401).build();
        }
        jdbc.update("INSERT INTO users (id, name) VALUES (?, ?)", user.get("id"), user.get("name"));
        // Echoes the request map with 201 instead of reading the row back.
        return ResponseEntity.status(201).body(user);
    }

}
