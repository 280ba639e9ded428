package ai.zalrovo.board
