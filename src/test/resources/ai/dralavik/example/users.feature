Feature: Users

  Scenario: A user is set up, read, and another one created by an actor
    Given the time is "2024-03-01 09:30:00"
    And a "users" row:
      | id | name | created_at |
      | 1  | Amy  | now        |
    When "Get user" is called with:
      | id |
      | 1  |
    Then "Get user" answers 200 with:
      | id | name |
      | 1  | Amy  |
    When actor "1" calls "Create user" with:
      | id | name |
      | 2  | Bob  |
    Then "Create user" answers 201 with:
      | name |
      | Bob  |
    And a "users" row exists with:
      | id | name | created_at          |
      | 1  | Amy  | 2024-03-01 09:30:00 |
    And a "users" row exists with:
      | id | name |
      | 2  | Bob  |
    And no "users" row exists with:
      | name  |
      | Carol |

  Scenario: The rows of the last scenario are gone
    Then no "users" row exists with:
      | name |
      | Amy  |
    When "Get user" is called with:
      | id |
      | 1  |
    Then "Get user" answers 404
