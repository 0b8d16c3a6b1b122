-- Tables read by com.quatator.locale: Locales (locale_entries) and AbstractCodeListProvider (code_list).
-- A country_code or variant of '*' matches any.
CREATE TABLE IF NOT EXISTS locale_entries (
  id INT NOT NULL PRIMARY KEY,
  locale_id INT NOT NULL,
  language_code VARCHAR(8) NOT NULL,
  country_code VARCHAR(8) NOT NULL DEFAULT '*',
  variant VARCHAR(16) NOT NULL DEFAULT '*',
  description VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS code_list (
  code_list_id INT NOT NULL,
  locale_id INT NOT NULL,
  value VARCHAR(64) NOT NULL,
  title VARCHAR(255),
  PRIMARY KEY (code_list_id, locale_id, value)
);
