CREATE SCHEMA IF NOT EXISTS service_agent;

CREATE TABLE IF NOT EXISTS service_agent.t_team (
    id           BIGSERIAL PRIMARY KEY,
    team_id      BIGINT       NOT NULL,
    callback     VARCHAR(255) NOT NULL,
    inbox_id     VARCHAR(50)  NOT NULL,
    account_id   VARCHAR(50)  NOT NULL,
    callback_url VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS service_agent.t_contact (
    id           BIGSERIAL PRIMARY KEY,
    id_tsa       BIGINT      NOT NULL,
    name         VARCHAR(255),
    account_id   VARCHAR(50) NOT NULL,
    phone_number VARCHAR(50),
    integration  VARCHAR(100),
    identifier   VARCHAR(255),
    created_at   TIMESTAMP,
    updated_at   TIMESTAMP,
    UNIQUE (id_tsa, account_id)
);

CREATE TABLE IF NOT EXISTS service_agent.t_conversation (
    id                     BIGSERIAL PRIMARY KEY,
    conversation_id        BIGINT      NOT NULL,
    agent_id               BIGINT,
    inbox_id               BIGINT,
    team_id                BIGINT,
    contact_id             BIGINT,
    account_id             VARCHAR(50) NOT NULL,
    status                 VARCHAR(50),
    callback_url           VARCHAR(500),
    created_at             TIMESTAMP,
    updated_at             TIMESTAMP,
    first_reply_created_at TIMESTAMP,
    notified_tsa_actions   BOOLEAN     NOT NULL DEFAULT FALSE,
    UNIQUE (conversation_id, account_id)
);

CREATE TABLE IF NOT EXISTS service_agent.t_conversation_labels (
    id              BIGSERIAL PRIMARY KEY,
    conversation_id BIGINT       NOT NULL,
    account_id      VARCHAR(50)  NOT NULL,
    label           VARCHAR(255) NOT NULL,
    created_at      TIMESTAMP    NOT NULL DEFAULT now(),
    UNIQUE (conversation_id, account_id, label)
);

CREATE TABLE IF NOT EXISTS service_agent.t_schedules (
    id             BIGSERIAL PRIMARY KEY,
    day_of_week    BIGINT,
    closed_all_day BOOLEAN,
    open_hour      BIGINT,
    open_minutes   BIGINT,
    close_hour     BIGINT,
    close_minutes  BIGINT,
    open_all_day   BOOLEAN,
    created_at     TIMESTAMP,
    account_id     VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS service_agent.t_interactions (
    id                  BIGSERIAL PRIMARY KEY,
    nickname            VARCHAR(255),
    identification      VARCHAR(100),
    conversation_id     VARCHAR(100),
    phone               VARCHAR(50),
    first_assignment_at TIMESTAMP,
    last_assignment_at  TIMESTAMP,
    canal               VARCHAR(100),
    sub_canal           VARCHAR(100),
    tipo_sub_canal      VARCHAR(100),
    derivado_asesor     VARCHAR(100),
    observations        TEXT,
    account             VARCHAR(50),
    created_at          TIMESTAMP
);

CREATE TABLE IF NOT EXISTS service_agent.t_file (
    id           UUID PRIMARY KEY,
    name         VARCHAR(255) NOT NULL,
    content_type VARCHAR(255),
    data         BYTEA,
    created_at   TIMESTAMP
);

-- Makes the labels of one conversation exactly the given set; labels already there keep their
-- created_at.
CREATE OR REPLACE FUNCTION service_agent.sync_labels(p_conversation_id BIGINT, p_account_id VARCHAR, p_labels TEXT[])
RETURNS TEXT LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM service_agent.t_conversation_labels
     WHERE conversation_id = p_conversation_id
       AND account_id = p_account_id
       AND NOT (label = ANY (p_labels));
    INSERT INTO service_agent.t_conversation_labels (conversation_id, account_id, label)
    SELECT DISTINCT p_conversation_id, p_account_id, l FROM unnest(p_labels) AS l
    ON CONFLICT (conversation_id, account_id, label) DO NOTHING;
    RETURN 'OK';
END;
$$;

CREATE OR REPLACE VIEW service_agent.view_interactions_report AS
SELECT ti.id                                        AS id_sistema,
       ti.nickname                                  AS nickname,
       ti.identification                            AS identification,
       ti.conversation_id                           AS conversation_id,
       ti.created_at                                AS created_date_time,
       to_char(ti.created_at, 'YYYY-MM-DD')         AS creation_date,
       to_char(ti.created_at, 'HH24:MI:SS')         AS creation_time,
       ti.phone                                     AS phone,
       to_char(ti.first_assignment_at, 'YYYY-MM-DD') AS first_assignment_date,
       to_char(ti.first_assignment_at, 'HH24:MI:SS') AS first_assignment_time,
       to_char(ti.last_assignment_at, 'YYYY-MM-DD')  AS last_assignment_date,
       to_char(ti.last_assignment_at, 'HH24:MI:SS')  AS last_assignment_time,
       ti.canal                                     AS canal,
       ti.sub_canal                                 AS sub_canal,
       ti.tipo_sub_canal                            AS tipo_sub_canal,
       ti.derivado_asesor                           AS derivado_asesor
  FROM service_agent.t_interactions ti;
